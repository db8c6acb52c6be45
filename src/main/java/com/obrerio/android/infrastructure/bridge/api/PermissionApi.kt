/*
 * Registers four bridge handlers that read or change the current app's permission state for its
 * account, using the page context's app, declared permissions and account key; map results are
 * converted to their wire values.
 */
package com.obrerio.android.infrastructure.bridge.api

import com.obrerio.android.domain.permission.MiniPermission
import com.obrerio.android.infrastructure.bridge.DwsBridgeException
import com.obrerio.android.infrastructure.bridge.DwsBridgeHost

/** Expose host permission status and the declared-permission actions mini-apps need. */
class PermissionApi(private val c: PageContext) : ApiGroup {
  override fun install(host: DwsBridgeHost) {
    val permissions = c.services.permissions
    host.register("permission.get") {
      permissions.setting(c.app, c.manifest.permissions, c.accountKey).mapValues { it.value.wire }
    }
    host.register("permission.request") {
      val name = it.string("name")
      // Rejects names outside MiniPermission.ALL before they reach requirePermission.
      if (name !in MiniPermission.ALL) {
        throw DwsBridgeException.invalid("name must be camera, album or location.")
      }
      c.requirePermission(name)
      // Success yields null, while a denied or failed requirement surfaces as a bridge error
      // through requirePermission.
      null
    }
    host.register("permission.openSetting") {
      permissions.openSetting(c.app, c.manifest.permissions, c.accountKey).mapValues { it.value.wire }
    }
    host.register("permission.openSystemSetting") {
      mapOf(
        "opened" to permissions.openSystemSettings(),
      )
    }
  }
}
