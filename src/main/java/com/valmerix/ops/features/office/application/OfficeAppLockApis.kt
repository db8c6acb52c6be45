package com.valmerix.ops.features.office.application

import androidx.fragment.app.FragmentActivity
import com.valmerix.ops.core.security.AppLock
import com.obrerio.android.DwsAndroid
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The biometric app lock ([AppLock]) for first-party mini-apps:
 *
 *  - `dowaoffice.appLock.status`  → `{available, kind, label, enabled}`
 *  - `dowaoffice.appLock.enable`  → biometric confirmation over the screen on top, then the status
 *  - `dowaoffice.appLock.disable` → turns the lock off, then the status
 */
class OfficeAppLockApis(private val lock: AppLock) {

    fun install(dws: DwsAndroid) {
        dws.registerMiniAppApi("dowaoffice.appLock.status") { call ->
            firstParty(call) { lock.status() }
        }
        dws.registerMiniAppApi("dowaoffice.appLock.enable") { call ->
            firstParty(call) {
                // The prompt is shown over the mini-app's own screen, which is a FragmentActivity.
                val activity = lock.activity as? FragmentActivity
                    ?: throw DwsBridgeException("ERR_UNAVAILABLE", "Không dùng được vân tay trên máy này.")
                withContext(Dispatchers.Main) { lock.enable(activity) }
                lock.status()
            }
        }
        dws.registerMiniAppApi("dowaoffice.appLock.disable") { call ->
            firstParty(call) { lock.disable(); lock.status() }
        }
    }
}
