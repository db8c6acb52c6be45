package com.obrerio.android.application.host

import com.obrerio.android.application.identity.IdentityUseCases
import com.obrerio.android.application.permission.PermissionUseCases
import com.obrerio.android.application.port.InstalledBundle
import com.obrerio.android.application.port.KeyValueStore
import com.obrerio.android.application.runtime.MiniAppRuntime
import com.obrerio.android.domain.catalog.MiniAppListing
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.runtime.MiniAppStartResult
import com.obrerio.android.domain.runtime.MiniStartOptions

/**
 * 宿主给 SDK 准备的服务集合，外部依赖集中在这里。
 */
class HostServices(
    val settings: HostSettings,
    val deviceId: String,
    val identity: IdentityUseCases,
    val permissions: PermissionUseCases,
    val platform: () -> DwsPlatformEventHandler,
    val customApis: Map<String, suspend (MiniApiCall) -> Any?>,
    val storageFor: (accountKey: String, appId: String) -> KeyValueStore,
    val grantsFor: suspend (InstalledBundle) -> List<String>,
    val account: () -> AccountInfo?,
    val theme: () -> String,
    val languageTag: () -> String,
    val startMiniApp: suspend (appId: String, options: MiniStartOptions) -> MiniAppStartResult,
    val stopMiniApp: suspend (appId: String) -> Unit,
    val runningApp: (appId: String) -> MiniAppRuntime?,
    val children: suspend (appId: String) -> List<MiniAppListing>,
)
