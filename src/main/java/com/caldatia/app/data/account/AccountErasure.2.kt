package com.caldatia.app.data.account

import android.content.Context

import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.account.AccountDeletionSql
import com.caldatia.app.domain.account.AccountProfilePhoto
import com.caldatia.app.domain.account.AccountReminderCleanup
import com.caldatia.app.domain.report.ReportFiles
import com.caldatia.app.reminder.ReminderNotifications
import com.caldatia.app.reminder.ReminderScheduler
import com.caldatia.app.reminder.VoiceReminderControls

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Local erase of one account: cancel its alarms, delete its Room rows, drop its files and session. */
suspend fun eraseLocalAccount(
    context: Context,
    database: NisaMedDatabase,
    sessionStore: ProfileSessionStore,
    scheduler: ReminderScheduler,
    ownerUid: String,
): Unit = withContext(Dispatchers.IO) {
    // Runs first, so this owner's voice reminders are stopped even if a later step throws.
    VoiceReminderControls.stopOwner(context, ownerUid)

    val reminderDao = database.reminderDao()
    // Read before the delete below, because afterwards no rows would remain to cancel.
    val openOccurrences = reminderDao.getOpenOccurrences()
    AccountReminderCleanup.occurrencesToCancel(openOccurrences, ownerUid).forEach { occurrence ->
        scheduler.cancel(occurrence)
        ReminderNotifications.cancel(context, occurrence.id)
    }

    // One transaction, so a failing statement rolls back the earlier deletes.
    database.runInTransaction {
        val db = database.openHelper.writableDatabase
        // Each statement binds ownerUid as its only argument, so it needs exactly one placeholder.
        AccountDeletionSql.statements.forEach { db.execSQL(it, arrayOf(ownerUid)) }
    }

    // A false result, such as when there is no photo, is ignored.
    File(context.filesDir, "profile_photos/${AccountProfilePhoto.fileName(ownerUid)}").delete()
    ReportFiles.deleteAccountCache(context.cacheDir, ownerUid)
    // Not reached if an earlier step throws.
    sessionStore.eraseAccountSession(ownerUid)
}
