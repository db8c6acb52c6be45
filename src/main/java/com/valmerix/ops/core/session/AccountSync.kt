package com.valmerix.ops.core.session

import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.identity.AccountInfo
import com.valmerix.ops.features.auth.domain.User
import com.valmerix.ops.features.notifications.data.PushRegistration

/**
 * Hands the signed-in user to the DWS SDK, with the assertion source for its identity and push
 * calls. When the user signs out, the push registration is turned off.
 */
class AccountSync(
    private val dws: () -> DwsAndroid,
    private val registration: PushRegistration,
    private val assertions: (suspend () -> String?)?,
) {
    private var last: User? = null

    fun onUser(user: User?) {
        if (user == null && last != null) registration.disable()
        last = user
        dws().setAccount(user?.let { AccountInfo(it.id, it.name, it.avatarUrl, assertions) })
    }
}
