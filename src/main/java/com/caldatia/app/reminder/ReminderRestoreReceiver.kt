package com.caldatia.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.util.Log
import com.caldatia.app.NisaMedApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Re-arms reminders after a restart, an app update or a clock or time-zone change. While the
 * user is still locked (LOCKED_BOOT_COMPLETED) nothing is read: the application waits for
 * USER_UNLOCKED and restores from there.
 */
class ReminderRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reason = intent.action?.substringAfterLast('.') ?: return
        val unlocked = context.getSystemService(UserManager::class.java)?.isUserUnlocked != false
        if (!ReminderProcessRecovery.mayUseCredentialStorage(unlocked)) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                (context.applicationContext as NisaMedApplication).restoreReminders(reason)
            } catch (error: Exception) {
                Log.e(TAG, "Reminder restore failed reason=$reason", error)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object { const val TAG = "NisaMedBoot" }
}
