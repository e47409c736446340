package com.drarobex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.drarobex.app.data.AuthState
import com.drarobex.app.data.ServiceLocator
import com.drarobex.app.notify.UpdateNotices
import com.drarobex.app.update.UpdateChecker
import com.drarobex.app.update.UpdateInfo
import com.drarobex.app.util.CrashLog
import kotlinx.coroutines.launch

/**
 * Cached composable lambdas used by the app's root UI and its crash report dialog.
 */
internal object `ComposableSingletons$AppKt` {
    internal val appContent: @Composable () -> Unit = {
        val authRepository = ServiceLocator.authRepository
        val context = LocalContext.current
        var loggedIn by remember { mutableStateOf(authRepository.isLoggedIn) }
        var showSettings by remember { mutableStateOf(false) }
        var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
        val scope = rememberCoroutineScope()
        // A crash report from the previous session; shown on the next launch.
        var crashOnLaunch by remember { mutableStateOf(CrashLog.consume(context)) }
        val sessionExpired = AuthState.sessionExpired

        // check for updates whenever the user returns to the app
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // Before login nothing is checked; the LaunchedEffect keyed on loggedIn covers the
            // moment of login.
            if (loggedIn) {
                scope.launch {
                    // Runs in the composition's scope, so it is cancelled if this UI leaves
                    // composition.
                    updateInfo = UpdateChecker.check()
                    // a check just ran, so any background "update available" notice is stale
                    UpdateNotices.clear(context)
                }
            }
        }

        LaunchedEffect(sessionExpired) {
            // The effect reruns only when the flag changes. Clearing showSettings too means the
            // next login opens the main screen rather than settings.
            if (sessionExpired) {
                loggedIn = false
                showSettings = false
            }
        }

        LaunchedEffect(loggedIn) {
            // on login, check for updates once the session is confirmed
            if (loggedIn && authRepository.isLoggedIn) {
                // When the app starts already logged in, this and the resume check can both run.
                updateInfo = UpdateChecker.check()
                UpdateNotices.clear(context)
            }
        }

        if (!loggedIn) {
            AuthScreen(
                onAuthenticated = { loggedIn = true },
            )
        } else if (showSettings) {
            val onBack = remember {
                { showSettings = false }
            }
            val onLogout =
                remember {
                    {
                        // Both flags reset, so a later login lands on the main screen.
                        loggedIn = false
                        showSettings = false
                    }
                }
            SettingsScreen(
                onClose = onBack,
                onLoggedOut = onLogout,
            )
        } else {
            val onOpenUpdate =
                remember(context) {
                    {
                        // Reads the state at click time rather than a value captured earlier, because
                        // remember(context) keeps the first lambda. With no update available, the
                        // click does nothing.
                        val u = updateInfo
                        if (u != null) {
                            UpdateChecker.downloadAndInstall(context, u)
                        }
                    }
                }
            val onOpenSettings =
                remember {
                    { showSettings = true }
                }
            MainScreen(
                update = updateInfo,
                onOpenUpdate = onOpenUpdate,
                onOpenSettings = onOpenSettings,
            )
        }

        val crash = crashOnLaunch
        if (crash != null) {
            // Drawn after the screens so it sits over whichever one is showing. After dismissal it
            // stays hidden, because remember calls consume only once.
            CrashReportDialog(
                crash,
                onDismiss = {
                    crashOnLaunch = null
                },
            )
        }
    }

    internal val copyDetailsLabel: @Composable RowScope.() -> Unit = {
        Text("Copy details")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val crashTitle: @Composable () -> Unit = {
        Text("Sorry, the app hit a snag")
    }
}
