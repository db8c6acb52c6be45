package com.valmerix.ops

import android.app.Application
import com.obrerio.android.DwsAndroid
import com.obrerio.android.domain.host.DesignTokens
import com.valmerix.ops.core.di.appModule
import com.valmerix.ops.core.security.AppLock
import com.valmerix.ops.features.office.application.OfficeAppLockApis
import com.valmerix.ops.features.office.application.OfficeBadgeApis
import com.valmerix.ops.features.office.application.OfficeCallApis
import com.valmerix.ops.features.office.application.OfficeDeviceApis
import com.valmerix.ops.features.office.application.OfficeMiniAppApis
import com.valmerix.ops.features.office.application.OfficeSessionApis
import com.valmerix.ops.features.office.application.OfficeShortcutApis
import com.valmerix.ops.features.office.application.OfficeStorageApis
import com.valmerix.ops.features.office.application.SupperStorageApis
import com.valmerix.ops.features.voice.VoiceCalls
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Starts the mini-app SDK and the Koin graph, installs the `dowaoffice.*` bridge APIs, and
 * starts the app lock and the voice calls.
 */
class App : Application() {

    /** The theme of the Compose screens, also handed to the mini-apps. */
    val designTokens: DesignTokens = DesignTokens.DEFAULTS

    override fun onCreate() {
        super.onCreate()
        val dws = DwsAndroid.init(this)
        dws.setDesignTokens(designTokens)
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
        get<OfficeSessionApis>().install(dws)
        get<OfficeMiniAppApis>().install(dws)
        get<OfficeDeviceApis>().install(dws)
        get<SupperStorageApis>().install(dws)
        get<OfficeStorageApis>().install(dws)
        get<OfficeCallApis>().install(dws)
        get<OfficeBadgeApis>().install(dws)
        get<OfficeAppLockApis>().install(dws)
        get<OfficeShortcutApis>().install(dws)
        // Created now so that its lifecycle hooks lock the app from the first activity on.
        get<AppLock>()
        get<VoiceCalls>().start(this)
    }
}
