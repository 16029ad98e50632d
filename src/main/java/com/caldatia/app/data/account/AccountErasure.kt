package com.caldatia.app.data.account

import android.app.Activity
import android.content.Context
import com.caldatia.app.data.auth.AuthCallException
import com.caldatia.app.data.auth.AuthCancelledException
import com.caldatia.app.data.auth.FirebaseAuthGateway
import com.caldatia.app.data.auth.PhoneChallenge
import com.caldatia.app.data.auth.authErrorCode
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.account.AccountDeletionCoordinator
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.account.AccountDeletionSql
import com.caldatia.app.domain.account.AccountProfilePhoto
import com.caldatia.app.domain.account.AccountReminderCleanup
import com.caldatia.app.domain.account.DeletionAuthPort
import com.caldatia.app.domain.account.DeletionAuthResult
import com.caldatia.app.domain.account.DeletionLocalPort
import com.caldatia.app.domain.account.ReauthProvider
import com.caldatia.app.domain.account.ReauthResult
import com.caldatia.app.domain.auth.AuthErrorCode
import com.caldatia.app.domain.report.ReportFiles
import com.caldatia.app.reminder.ReminderNotifications
import com.caldatia.app.reminder.ReminderScheduler
import com.caldatia.app.reminder.VoiceReminderControls
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The AccountRemoval implementation. It joins Firebase Auth (the gateway, wrapped in the domain's
 * DeletionAuthPort) with eraseLocalAccount, and the coordinator drives the deletion.
 *
 * Responsibilities:
 *  - The Auth deletion calls deleteCurrentUser.
 *  - finish() does the local erase.
 */
internal class AccountErasure(
    private val context: Context,
    private val database: NisaMedDatabase,
    private val sessionStore: ProfileSessionStore,
    private val gateway: FirebaseAuthGateway,
    private val scheduler: ReminderScheduler,
) : AccountRemoval {

    /** Held only while reauthenticateWithGoogleAndDelete runs, for Google reauthentication. */
    private var reauthActivity: Activity? = null

    /**
     * The inner classes read the outer fields when they are called, not when the coordinator is
     * built. So reauthActivity reflects its current value.
     */
    private val coordinator = AccountDeletionCoordinator(
        auth = GatewayDeletionAuth(),
        local = LocalCleanup(),
    )

    override suspend fun deleteNow(): DeletionAuthResult {
        // The flag is set before any Auth call. It stays set only when the result is Deleted or
        // CleanupIncomplete. Every other outcome clears it, including cancellation and exceptions,
        // so the user can retry.
        AccountDeletionNavigation.holdWelcomeRedirect = true
        return try {
            coordinator.deleteNow().also {
                if (it != DeletionAuthResult.Deleted &&
                    it != DeletionAuthResult.CleanupIncomplete
                ) {
                    AccountDeletionNavigation.holdWelcomeRedirect = false
                }
            }
        } catch (e: CancellationException) {
            // On cancellation too, the flag is cleared before rethrowing.
            AccountDeletionNavigation.holdWelcomeRedirect = false
            // Cancellation is rethrown rather than turned into Failed, so the calling coroutine
            // still sees that it was cancelled.
            throw e
        } catch (e: Exception) {
            // Every failure becomes Failed.
            AccountDeletionNavigation.holdWelcomeRedirect = false
            DeletionAuthResult.Failed
        }
    }

    override suspend fun requestPhoneCode(
        activity: Activity,
        phoneE164: String,
    ): DeletionAuthResult = try {
        when (gateway.requestPhoneCode(activity, phoneE164, resend = false)) {
            // Code sent: reauthentication waits for the code to be entered.
            PhoneChallenge.CodeSent -> DeletionAuthResult.NeedsRecentLogin(
                ReauthProvider.Phone,
                phoneE164,
            )
            // Instant or auto verification signed in: reauthentication passed, deletion goes on.
            // Auto verification counts as a passed reauthentication, so deletion goes straight on
            // under deleteNow's flag rule.
            is PhoneChallenge.AutoVerified -> deleteNow()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: AuthCancelledException) {
        DeletionAuthResult.Cancelled
    } catch (e: AuthCallException) {
        when (e.code) {
            AuthErrorCode.Network -> DeletionAuthResult.Failed
            else -> DeletionAuthResult.Failed
        }
    } catch (e: Exception) {
        DeletionAuthResult.Failed
    }

    override suspend fun reauthenticateWithGoogleAndDelete(activity: Activity): DeletionAuthResult {
        AccountDeletionNavigation.holdWelcomeRedirect = true
        // Set before the coordinator runs, because GatewayDeletionAuth.reauthenticateWithGoogle
        // reads this field while the call is in progress. It is cleared on every exit path so that
        // no Activity is kept after the call.
        reauthActivity = activity
        return try {
            // Passed: deletion goes on. On failure the hold is released so the user can retry.
            coordinator.completeAfterGoogleReauth().also {
                if (it != DeletionAuthResult.Deleted &&
                    it != DeletionAuthResult.CleanupIncomplete
                ) {
                    AccountDeletionNavigation.holdWelcomeRedirect = false
                }
                reauthActivity = null
            }
        } catch (e: CancellationException) {
            AccountDeletionNavigation.holdWelcomeRedirect = false
            reauthActivity = null
            throw e
        } catch (e: Exception) {
            AccountDeletionNavigation.holdWelcomeRedirect = false
            reauthActivity = null
            DeletionAuthResult.Failed
        }
    }

    override suspend fun completeAfterReauth(code: String): DeletionAuthResult {
        AccountDeletionNavigation.holdWelcomeRedirect = true
        return try {
            coordinator.completeAfterReauth(code).also {
                if (it != DeletionAuthResult.Deleted &&
                    it != DeletionAuthResult.CleanupIncomplete
                ) {
                    AccountDeletionNavigation.holdWelcomeRedirect = false // Reauth failed: may retry.
                }
            }
        } catch (e: CancellationException) {
            AccountDeletionNavigation.holdWelcomeRedirect = false
            throw e
        } catch (e: Exception) {
            AccountDeletionNavigation.holdWelcomeRedirect = false
            DeletionAuthResult.Failed
        }
    }

    override suspend fun retryLocalCleanup(): Boolean {
        // Retry entry for when the local cleanup failed after the Auth deletion.
        val owner = sessionStore.pendingErasureUid()
            ?: gateway.currentUser()?.uid // Without a pending marker, the current user is used.
            ?: return false
        return try {
            // Any exception from the local erase is reported as false, and the caller may try
            // again.
            finish(owner)
            true
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun finish(ownerUid: String) {
        eraseLocalAccount(
            context = context,
            database = database,
            sessionStore = sessionStore,
            scheduler = scheduler,
            ownerUid = ownerUid,
        )
    }

    /** The current user's phone number (shown as where the reauthentication code goes). */
    override fun phoneNumber(): String? = gateway.currentUser()?.phoneNumber

    /** The Auth port. It turns the gateway's exceptions into typed results. */
    private inner class GatewayDeletionAuth : DeletionAuthPort {
        override fun currentUid(): String? = gateway.currentUser()?.uid

        override suspend fun deleteAccount(): DeletionAuthResult = try {
            gateway.deleteCurrentUser()
            DeletionAuthResult.Deleted
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            when (e.authErrorCode()) {
                // Which reauthentication result to return is left to the gateway. Every other
                // error code becomes Failed.
                AuthErrorCode.RequiresRecentLogin -> gateway.recentLoginRequirement()
                AuthErrorCode.Network -> DeletionAuthResult.Failed
                else -> DeletionAuthResult.Failed
            }
        }

        override suspend fun reauthenticate(code: String): ReauthResult = try {
            gateway.reauthenticateWithPhoneCode(code)
            ReauthResult.Accepted
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every failure is returned as Failed, which can be retried.
            ReauthResult.Failed
        }

        override suspend fun reauthenticateWithGoogle(): ReauthResult {
            // Without a held Activity there is no reauthentication, so Failed.
            val activity = reauthActivity ?: return ReauthResult.Failed
            return gateway.reauthenticateWithGoogle(activity)
        }
    }

    /** The local port. */
    private inner class LocalCleanup : DeletionLocalPort {
        /**
         * This records the owner so that retryLocalCleanup can still find the uid after the Auth
         * user is gone.
         */
        override suspend fun markPending(ownerUid: String) =
            sessionStore.setPendingErasureUid(ownerUid)

        /**
         * This delegates to the outer finish, so the coordinator's cleanup and retryLocalCleanup
         * run the same eraseLocalAccount.
         */
        override suspend fun finish(ownerUid: String) = this@AccountErasure.finish(ownerUid)

        override suspend fun pendingOwner(): String? = sessionStore.pendingErasureUid()
    }
}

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
