/*
 * Wires the app's object graph for Koin: storage, device, network, auth, mini-app, office, voice
 * and notification services. Most entries are lazily created singletons that share one app-wide
 * coroutine scope, so work started through it is not tied to any screen. `Env.demo` picks the auth
 * repository and whether account sync gets an assertion source. `DwsAndroid.instance` is passed in
 * as lambdas, so it is read when a consumer calls it rather than when the definition runs.
 */
package com.valmerix.ops.core.di

import android.content.Intent
import android.net.Uri
import com.valmerix.ops.core.config.Env
import com.valmerix.ops.core.device.DeviceInfoProvider
import com.valmerix.ops.core.device.DeviceStore
import com.valmerix.ops.core.device.FcmTokenSource
import com.valmerix.ops.core.error.Failure
import com.valmerix.ops.core.network.HttpClient
import com.valmerix.ops.core.security.AppLock
import com.valmerix.ops.core.session.AccountSync
import com.valmerix.ops.core.session.DwsAssertionSource
import com.valmerix.ops.core.storage.TokenStore
import com.valmerix.ops.features.auth.application.SessionManager
import com.valmerix.ops.features.auth.data.AccountGateway
import com.valmerix.ops.features.auth.data.AuthApi
import com.valmerix.ops.features.auth.data.AuthRepositoryImpl
import com.valmerix.ops.features.auth.data.DemoAuthRepository
import com.valmerix.ops.features.auth.domain.AuthRepository
import com.valmerix.ops.features.launcher.MainLauncher
import com.valmerix.ops.features.miniapps.data.DwsMiniAppRepository
import com.valmerix.ops.features.miniapps.domain.MiniAppRepository
import com.valmerix.ops.features.notifications.application.PushRouter
import com.valmerix.ops.features.notifications.data.DwsNotificationRepository
import com.valmerix.ops.features.notifications.data.PushRegistration
import com.valmerix.ops.features.notifications.domain.NotificationRepository
import com.valmerix.ops.features.notifications.presentation.InboxViewModel
import com.valmerix.ops.features.office.application.DeviceCheck
import com.valmerix.ops.features.office.application.OfficeAppLockApis
import com.valmerix.ops.features.office.application.OfficeBadgeApis
import com.valmerix.ops.features.office.application.OfficeCallApis
import com.valmerix.ops.features.office.application.OfficeDeviceApis
import com.valmerix.ops.features.office.application.OfficeMiniAppApis
import com.valmerix.ops.features.office.application.OfficeSessionApis
import com.valmerix.ops.features.office.application.OfficeShortcutApis
import com.valmerix.ops.features.office.application.OfficeStorageApis
import com.valmerix.ops.features.office.application.SupperStorageApis
import com.valmerix.ops.features.office.data.OfficeApiClient
import com.valmerix.ops.features.voice.VoiceCalls
import com.valmerix.ops.navigation.NavCommands
import com.obrerio.android.DwsAndroid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit

// Qualifier of the app-wide coroutine scope.
private val APP_SCOPE = named("app")

/** App-wide Koin definitions. */
val appModule = module {
    // With a SupervisorJob, a failing child coroutine does not cancel the scope or its siblings.
    // `Main.immediate` runs work on the main thread without re-posting when it is already there.
    // Nothing here cancels this scope, so it lasts as long as the Koin graph.
    single<CoroutineScope>(APP_SCOPE) { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    single { TokenStore(androidContext()) }
    single { DeviceStore(androidContext()) }
    single { DeviceInfoProvider(androidContext(), get()) }
    single { FcmTokenSource() }
    single { HttpClient.okHttp(get()) }
    // `AccountGateway` below builds its API from this Retrofit instance, while `OfficeApiClient`
    // takes the OkHttpClient directly.
    single { HttpClient.retrofit(get()) }
    single { NavCommands() }
    single { AccountGateway(get<Retrofit>().create(AuthApi::class.java)) }

    single<AuthRepository> {
        // `Env.demo` is checked once, when `AuthRepository` is first resolved; the cached
        // singleton keeps that choice even if the flag changes later.
        if (Env.demo) DemoAuthRepository(get())
        else AuthRepositoryImpl(
            get<AccountGateway>(),
            get(),
            get(),
            get(),
            get<FcmTokenSource>()::token,
        )
    }
    single { SessionManager(get(), get(APP_SCOPE)) }
    single { AppLock(androidApplication(), get(), get(), get(APP_SCOPE)) }

    // The lambda reads `DwsAndroid.instance` only when the repository invokes it, not while the
    // module is being defined.
    single<MiniAppRepository> { DwsMiniAppRepository { DwsAndroid.instance } }
    single { MainLauncher(get()) { DwsAndroid.instance } }

    single { OfficeApiClient(get<OkHttpClient>()) }
    single { OfficeMiniAppApis(get(), get()) }
    single { OfficeSessionApis(get()) }
    single { OfficeDeviceApis(get(), get(), get()) }
    single { DeviceCheck(get(), get(), get(), get(), get(), get(APP_SCOPE)) }
    single { SupperStorageApis(androidContext(), get(), get(), get()) }
    single { OfficeStorageApis(androidContext()) }
    single { OfficeCallApis(get()) }
    single { OfficeBadgeApis(androidContext()) }
    single { OfficeAppLockApis(get()) }
    single { OfficeShortcutApis(androidContext()) }

    single { VoiceCalls(androidContext(), get(), get(), get(), get(APP_SCOPE)) }

    // Notifications + push registration.
    single<NotificationRepository> { DwsNotificationRepository { DwsAndroid.instance } }
    single { PushRegistration(androidContext(), get(), get(APP_SCOPE)) }

    // Push taps are routed locally; external links open in a browser, failures are ignored.
    single {
        val commands = get<NavCommands>()
        val context = androidContext()
        // `commands.attached` is wrapped in a lambda, so the router sees its value at the moment
        // of each push. The URL opener adds FLAG_ACTIVITY_NEW_TASK because it starts the activity
        // from the application context. `runCatching` swallows any throw, for example a malformed
        // URL or no matching activity, and the trailing `Unit` gives the lambda a Unit return.
        PushRouter(
            get(),
            get(),
            { commands.attached },
            commands::navigate,
            { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }; Unit },
            "inbox",
            get(APP_SCOPE),
            { f: Failure -> commands.message(f.message) },
        )
    }

    // Unlike the singletons, Koin creates one `InboxViewModel` per ViewModel owner, and it is kept
    // across configuration changes.
    viewModel { InboxViewModel(get(), get()) }

    // No assertion source in demo mode.
    single {
        // Demo mode passes null here, so `AccountSync` gets no `DwsAssertionSource` and no
        // office-client-backed assertion source is built.
        AccountSync(
            { DwsAndroid.instance },
            get(),
            if (Env.demo) null else DwsAssertionSource(get<OfficeApiClient>()),
        )
    }
}
