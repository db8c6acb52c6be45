/*
 * Hosts the launcher and inbox screens in a Compose navigation graph that starts at the launcher.
 * Outside code can steer it through one effect coroutine, which first opens any initial route and
 * then follows each route emitted by the injected NavCommands.
 */
package com.valmerix.ops.navigation

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valmerix.ops.features.launcher.LauncherScreen
import com.valmerix.ops.features.launcher.MainLauncher
import com.valmerix.ops.features.notifications.presentation.InboxScreen
import org.koin.compose.koinInject

@Composable
fun AppNavHost(
    launch: MainLauncher.State,
    signedIn: Boolean,
    onRetry: () -> Unit,
    initialRoute: String? = null,
    onScreenLeft: () -> Unit = {},
    commands: NavCommands = koinInject(),
) {
    val nav = rememberNavController()
    val ctx = LocalContext.current

    // Điều khiển nav từ ngoài: coroutine đơn sống suốt vòng đời host.
    LaunchedEffect(Unit) {
        // Any failure from navigate, such as a route missing from the graph, is caught and shown
        // as a toast. launchSingleTop keeps a route already on top from being stacked twice.
        fun safeNavigate(route: String) {
            runCatching {
                nav.navigate(route) { launchSingleTop = true }
            }.onFailure {
                Toast.makeText(ctx, "Không tìm thấy màn hình $route", Toast.LENGTH_SHORT).show()
            }
        }
        initialRoute?.let { safeNavigate(it) } // lệnh mở app kèm route
        // collect does not return, so the effect waits here for the host's lifetime. Routes
        // emitted before collection starts are not replayed.
        commands.routes.collect { safeNavigate(it) }
    }

    NavHost(navController = nav, startDestination = Routes.LAUNCHER) {
        composable(Routes.LAUNCHER) {
            LauncherScreen(launch = launch, signedIn = signedIn, onRetry = onRetry)
        }
        composable(Routes.INBOX) {
            InboxScreen(onBack = { nav.popBackStack() })
            // Called when the inbox leaves the back stack (Back or its arrow).
            DisposableEffect(Unit) { onDispose(onScreenLeft) }
        }
    }
}
