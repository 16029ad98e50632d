/*
 * Hosts the Compose UI. It shows a splash screen until two things are true: a two-second hold has
 * ended, which happens only on a fresh start, and a launch target can be derived from the session.
 * Then it shows the nav host. A reminder occurrence id, read from the launching intent or from a
 * later onNewIntent, is passed to the nav host as a pending open. A consumed flag is saved and
 * restored with instance state, so recreating the activity does not open the same reminder twice.
 */
package com.caldatia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldatia.app.domain.session.launchTarget
import com.caldatia.app.navigation.NisaMedNavHost
import com.caldatia.app.navigation.route
import com.caldatia.app.reminder.ReminderIntents
import com.caldatia.app.reminder.ReminderNotificationPresentation
import com.caldatia.app.ui.session.SessionViewModel
import com.caldatia.app.ui.splash.SplashScreen
import com.caldatia.app.ui.theme.CaldaTiaTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so setting it from onNewIntent recomposes the nav host with the new
     * id.
     */
    private var pendingReminderOccurrenceId: String? by mutableStateOf(null)
    /**
     * A plain field rather than state, because it only matters when saving and restoring instance
     * state.
     */
    private var reminderOpenConsumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start savedInstanceState is null, `null == true` is false, and the intent is
        // always read.
        reminderOpenConsumed = savedInstanceState?.getBoolean(KEY_REMINDER_OPEN_CONSUMED) == true
        if (!reminderOpenConsumed) {
            pendingReminderOccurrenceId = reminderOccurrenceId(intent)
        }

        // Explicit edge-to-edge: the system bars are transparent.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
        )
        setContent {
            CaldaTiaTheme {
                val app = applicationContext as NisaMedApplication
                val sessionViewModel: SessionViewModel = viewModel(
                    factory = SessionViewModel.Factory(app.authRepository, app.profileRepository),
                )
                val session by sessionViewModel.session.collectAsStateWithLifecycle()
                // A recreated activity skips the splash hold and shows content as soon as a launch
                // target exists.
                val restoreExistingSession = savedInstanceState != null
                var splashHold by remember { mutableStateOf(!restoreExistingSession) }

                // Keyed on the restore flag. On a fresh start it waits 2000 ms and then releases
                // the hold; leaving the composition cancels the wait.
                LaunchedEffect(restoreExistingSession) {
                    if (!restoreExistingSession) {
                        delay(2_000)
                        splashHold = false
                    }
                }

                val launchTarget = launchTarget(session)
                // The splash also stays up for as long as launchTarget gives null for the current
                // session, even after the hold ends.
                if (splashHold || launchTarget == null) {
                    SplashScreen()
                } else {
                    NisaMedNavHost(
                        startDestination = launchTarget.route(),
                        modifier = Modifier.fillMaxSize(),
                        openOccurrenceId = pendingReminderOccurrenceId,
                        onOpenOccurrenceConsumed = {
                            pendingReminderOccurrenceId = null
                            reminderOpenConsumed = true
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a reminder id leave the stored intent, any pending reminder and the
        // consumed flag as they are.
        reminderOccurrenceId(intent)?.let {
            setIntent(intent)
            reminderOpenConsumed = false
            pendingReminderOccurrenceId = it
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes true when nothing is pending, so a restore never re-reads the old intent.
        // Example: the nav host consumed the id, so true is saved. The activity opened with no id,
        // so pending is null and true is saved. The activity was recreated before the nav host
        // consumed the id, so false is saved and onCreate reads the intent again; onNewIntent's
        // setIntent makes that the newest reminder intent.
        outState.putBoolean(KEY_REMINDER_OPEN_CONSUMED, reminderOpenConsumed || pendingReminderOccurrenceId == null)
    }

    /**
     * Hands both the data URI string and the extra to occurrenceIdFromOpen, which decides the
     * result. A null intent passes two nulls.
     */
    private fun reminderOccurrenceId(source: Intent?): String? {
        return ReminderNotificationPresentation.occurrenceIdFromOpen(
            dataString = source?.dataString,
            extra = source?.getStringExtra(ReminderIntents.EXTRA_OCCURRENCE_ID),
        )
    }

    private companion object {
        const val KEY_REMINDER_OPEN_CONSUMED = "reminder_open_consumed"
    }
}
