/*
 * Maps capability keys ("location", "album", "camera") to manifest permissions and answers status,
 * request and settings navigation for them. status checks the grant first, then whether the
 * manifest declares the permission, then a SharedPreferences flag that request writes, and only
 * then the rationale from the tracked foreground activity. The rationale comes last because, on
 * its own, it is false both before any request and after a permanent denial. request sets the
 * flag, then shows the system dialog through DwsResultActivity and suspends until the dialog
 * answers.
 */
package com.obrerio.android.presentation.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.obrerio.android.application.port.OsPermissionPort
import com.obrerio.android.application.port.OsPermissionStatus
import com.obrerio.android.presentation.ActivityTracker
import com.obrerio.android.presentation.result.DwsResultActivity

/**
 * [OsPermissionPort] 的 platform adapter（presentation 层）。
 *
 * **只做 OS 事实，不做策略**：去 ContextCompat 查授权、靠 rationale 判定永久拒绝、
 * 触发系统弹窗、跳系统设置。
 */
@Suppress("DEPRECATION")
internal class AndroidOsPermissions(
    private val context: Context,
    private val tracker: ActivityTracker,
) : OsPermissionPort {

    /**
     * Holds one boolean per capability key, set by request. status reads it to tell "never asked"
     * apart from "denied for good", and it outlives process restarts.
     */
    private val prefs =
        context.getSharedPreferences("dws_os_permissions", Context.MODE_PRIVATE)

    override suspend fun status(permission: String): OsPermissionStatus {
        val perms = manifestPermissions(permission)
        // Unknown keys, and "album" on API Q and above, map to an empty list, so they report
        // GRANTED without any check.
        if (perms.isEmpty()) return OsPermissionStatus.GRANTED // 宿主无清单权限
        // 任一权限已授予即视为已授权（如仅授予粗略定位）
        if (perms.any { granted(it) }) return OsPermissionStatus.GRANTED
        // If the package lookup inside declared fails, the permission counts as undeclared, which
        // gives RESTRICTED.
        val declared = perms.any { declared(it) }
        if (!declared) return OsPermissionStatus.RESTRICTED // 缺 manifest
        // 未请求过 ≠ 永久拒绝：先看"本 app 实际是否请求过"。靠 shouldShowRequestPermissionRationale
        // 在"从未请求过"时也返回 false(等同永久拒绝)，单凭它会把默认/新授权误判——必须结合请求记录。
        if (!prefs.getBoolean(permission, false)) return OsPermissionStatus.NOT_DETERMINED
        // 请求过但仍授权不了：rationale==true 来自上次拒绝 ⇒ NOT_DETERMINED(可再请求)；
        // 否则（含无前台 Activity）⇒ PERMANENTLY_DENIED(只能去系统设置)。
        val rationale = tracker.current?.let { act ->
            perms.any { act.shouldShowRequestPermissionRationale(it) }
        }
        // rationale is null when no activity is tracked, and null is treated like false. Example:
        // location was asked once and denied, so the flag is true and the rationale is true, which
        // gives NOT_DETERMINED.
        return if (rationale == true) OsPermissionStatus.NOT_DETERMINED
        else OsPermissionStatus.PERMANENTLY_DENIED
    }

    override suspend fun request(permission: String): Boolean {
        // 没权限就别弹窗、也别写"已请求过"标记。
        val declaredPerms = manifestPermissions(permission).filter { declared(it) }
        // For an empty mapping such as "album" on Q and above, status returns GRANTED, so this
        // returns true without a dialog. Keys whose permissions are all undeclared return true
        // only if status still reports GRANTED.
        if (declaredPerms.isEmpty()) return status(permission) == OsPermissionStatus.GRANTED
        // Written before launching, so a dismissed dialog still counts as a request.
        prefs.edit().putBoolean(permission, true).apply() // 记录"本 app 真的请求过"
        // Without a tracked activity, run falls back to the application context and adds NEW_TASK
        // itself.
        val host = tracker.current ?: context
        val results = DwsResultActivity.run(
            host, ActivityResultContracts.RequestMultiplePermissions(),
            declaredPerms.toTypedArray(),
        )
        // True if any single permission was granted, for example coarse location only. A null
        // result (cancelled) gives false.
        return results?.values?.any { it } == true
    }

    /**
     * Any exception thrown while starting the settings screen gives false.
     */
    override suspend fun openSystemSettings(): Boolean = runCatching {
        val host = tracker.current ?: context
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        if (host !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.startActivity(intent)
        true
    }.getOrDefault(false)

    /** 能力摘要 → 需要的 manifest 权限。 */
    private fun manifestPermissions(permission: String): List<String> = when (permission) {
        "location" -> listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        "album" -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE) else emptyList()
        "camera" -> listOf(Manifest.permission.CAMERA)
        else -> emptyList()
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    private fun declared(p: String): Boolean = runCatching {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(p) == true
    }.getOrDefault(false)
}
