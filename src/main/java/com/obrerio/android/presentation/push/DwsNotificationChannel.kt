/*
 * Creates the high-importance notification channel under a fixed ID only when none exists yet, so
 * later calls never change its name or importance.
 */
package com.obrerio.android.presentation.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * 默认推送通道：只负责幂等创建 + 给通道命名；相关性/去重/点击语义不在这里。
 */
internal object DwsNotificationChannel {
    const val ID = "dws_default"

    /** 幂等：已存在则不覆盖用户在系统设置里可能做的调整。 */
    fun ensure(context: Context, name: String) {
        // Returns silently if the service is unavailable.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(ID, name, NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
