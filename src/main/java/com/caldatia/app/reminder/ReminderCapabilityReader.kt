/*
 * Reads the reminder-related access the app has on this device and builds intents for the matching
 * system settings pages. read collects the notification permission, whether a rationale should be
 * shown, and whether exact alarms are allowed, then passes them together with the SDK level to
 * ReminderReliability.access. The other two functions only return intents, leaving it to the
 * caller to start them.
 */
package com.caldatia.app.reminder

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caldatia.app.domain.reminder.ReminderReliability

object ReminderCapabilityReader {
    fun read(context: Context, alreadyPrompted: Boolean = false): ReminderReliability.Access {
        val sdk = Build.VERSION.SDK_INT
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission, so notifications count
        // as granted.
        val notifications = sdk < 33 || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // A rationale can only be queried through an Activity; any other context yields false.
        val activity = context as? Activity
        val rationale = activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.POST_NOTIFICATIONS)
        } ?: false
        // Below API 31 exact alarms need no special access; from API 31 on, the non-null assertion
        // expects the AlarmManager service to be present.
        val exactAllowed = sdk < 31 || context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
        return ReminderReliability.access(sdk, notifications, rationale, alreadyPrompted, exactAllowed)
    }

    /**
     * The package extra scopes the notification settings page to this app.
     */
    fun notificationSettings(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    // Below API 31 there is no exact-alarm settings page, so app details opens instead.
    fun exactAlarmSettings(context: Context): Intent {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:${context.packageName}"))
        }
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:${context.packageName}"))
    }
}
