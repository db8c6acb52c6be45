/*
 * Shows the "more" action sheet and acts on the chosen entry. The host's custom menus come first,
 * then a permission-settings entry when the manifest has usable permissions, and finally a
 * back-home entry. The chosen index selects the branch: forward the click to the host, open
 * permission settings, or relaunch at the entry page.
 */
package com.obrerio.android.presentation.screen

import com.obrerio.android.application.host.DwsPlatformEventHandler
import com.obrerio.android.application.host.ShareData
import com.obrerio.android.application.permission.PermissionUseCases
import com.obrerio.android.application.port.PageUiPort
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.permission.MiniPermission
import com.obrerio.android.presentation.ui.Texts

/** Navigation-bar "more" action sheet: host menus, permission settings and back home. */
internal class MoreMenu(
    private val ui: () -> PageUiPort,
    private val platform: () -> DwsPlatformEventHandler,
    private val permissions: PermissionUseCases,
    private val language: () -> String,
) {
    suspend fun show(runtime: MiniAppRuntime) {
        val t = Texts.of(language())
        // If loading the host menus fails, the list is empty, so the sheet still shows the
        // built-in entries.
        val customMenus = runCatching { platform().getCustomMenus(runtime.app) }.getOrElse { emptyList() }
        val manifest = runtime.bundle.manifest
        val hasSettingItem = MiniPermission.usableWith(manifest.permissions).isNotEmpty()
        // Order sets the indices. With 2 custom menus and the settings entry, 0–1 are custom, 2 is
        // permissions and 3 is back home.
        val items = customMenus.map { it.title } +
            listOfNotNull(if (hasSettingItem) t.permissionsLabel else null) +
            t.backHomeLabel
        // A null or failed result, such as a dismissed sheet, ends here and does nothing.
        val selected = runCatching {
            ui().actionSheet(items, runtime.app.name ?: runtime.app.appId)
        }.getOrNull() ?: return
        if (selected < customMenus.size) {
            val menu = customMenus[selected]
            platform().customMenuClick(
                menu.menuId,
                ShareData(
                    runtime.app.appId,
                    runtime.app.name,
                    runtime.stack.top?.url?.toString(),
                    menu.shareKey,
                ),
            )
        } else if (hasSettingItem && selected == customMenus.size) {
            runCatching {
                permissions.openSetting(runtime.app, manifest.permissions, runtime.accountKey)
            }
        } else {
            // The last entry lands here and relaunches at the entry page. Errors are ignored, as
            // in the settings branch.
            runCatching { runtime.reLaunch(runtime.bundle.config.entryPagePath) }
        }
    }
}
