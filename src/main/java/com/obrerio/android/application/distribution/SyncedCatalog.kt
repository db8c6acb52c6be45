package com.obrerio.android.application.distribution

import com.obrerio.android.domain.distribution.LaunchManifest
import com.obrerio.android.domain.distribution.SyncedApp
import java.util.concurrent.ConcurrentHashMap

/**
 * 直傳模式的「DWS 已下發目錄」快取。
 * Sync 端把 manifest 連同授權存進來；launch 讀之。
 * 過期 ⇒ 回 null ⇒ launch 退回打 BFF。
 */
class SyncedCatalog(
    /** grants 容許過期窗（預設 10 分鐘） */
    private val maxAgeMs: Long = 10 * 60_000L,
    private val now: () -> Long = System::currentTimeMillis,
    /**
     * manifest 容許過期窗，不長於 [maxAgeMs]：短窗內才會走直傳、否則退回打 BFF。
     * 預設 = min(1 分鐘, grants 窗)。
     */
    private val buildMaxAgeMs: Long = minOf(60_000L, maxAgeMs),
) {
    /**
     * Zero until the first put, so isStale is true before any sync.
     */
    @Volatile private var lastSync: Long = 0

    /** 一個已下發 app 的條目 + 入池時戳（各自判新鮮） */
    private class Entry(val app: SyncedApp, val at: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Sync 端餵入一批 apps（逐條戳時） */
    fun put(apps: List<SyncedApp>) {
        /**
         * One timestamp for the whole batch, so its entries expire together.
         */
        val t = now()
        /**
         * A repeated appId replaces its entry; apps absent from later batches keep their old
         * timestamp.
         */
        apps.forEach { entries[it.appId] = Entry(it, t) }
        lastSync = t
    }

    /** 回該 app 的快取 manifest（未同步或已過 manifest 過期窗 ⇒ null ⇒ 退回打 BFF） */
    fun manifest(appId: String): LaunchManifest? = fresh(appId, buildMaxAgeMs)?.manifest

    /** 回該 app 的快取授權（走 grants 過期窗） */
    fun grants(appId: String): List<String>? = fresh(appId, maxAgeMs)?.grants

    /** 距上次同步是否已超過 manifest 過期窗 */
    fun isStale(): Boolean = (now() - lastSync) > buildMaxAgeMs

    fun forget(appId: String) { entries.remove(appId) }

    private fun fresh(appId: String, maxAge: Long): SyncedApp? {
        val e = entries[appId] ?: return null
        // The bound is inclusive: with maxAge 60000, an entry put at t is fresh through t+60000.
        return if ((now() - e.at) <= maxAge) e.app else null
    }
}
