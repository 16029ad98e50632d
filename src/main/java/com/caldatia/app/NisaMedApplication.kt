/*
 * Builds the app's shared objects lazily: a Room database with a chain of migrations, the reminder
 * scheduler and coordinator, the medication classes, and repositories taken from a variant
 * runtime. On process start it first waits for user unlock if credential storage is not yet
 * usable. It then finishes any pending account erasure and follows the auth session. Sign-in moves
 * reminder ownership to that user and reconciles their reminders. Sign-out either restores a
 * stored owner or disarms reminders. restoreReminders, the diagnostics text and the voice settings
 * are entry points for other components. The lazy properties reference one another, so the first
 * access builds everything that value depends on.
 */
package com.caldatia.app

import android.app.AlarmManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.room.Room
import com.caldatia.app.data.account.AccountRemoval
import com.caldatia.app.data.entitlement.EntitlementBackend
import com.caldatia.app.data.local.NisaMedDatabase
import com.caldatia.app.data.medication.MedicationOwnership
import com.caldatia.app.data.repository.LocalMedicationRepository
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.account.AccountDeletionNavigation
import com.caldatia.app.domain.reminder.VoiceEligibility
import com.caldatia.app.domain.repository.AuthRepository
import com.caldatia.app.domain.repository.EntitlementRepository
import com.caldatia.app.domain.repository.MedicationRepository
import com.caldatia.app.domain.repository.ProfileRepository
import com.caldatia.app.domain.session.AppSession
import com.caldatia.app.domain.session.ReminderOwnerResolver
import com.caldatia.app.domain.session.ReminderSession
import com.caldatia.app.reminder.AndroidReminderScheduler
import com.caldatia.app.reminder.BootTrace
import com.caldatia.app.reminder.OwnerAlias
import com.caldatia.app.reminder.ReminderCoordinator
import com.caldatia.app.reminder.ReminderNotifications
import com.caldatia.app.reminder.ReminderProcessRecovery
import com.caldatia.app.reminder.ReminderScheduler
import com.caldatia.app.reminder.VoiceReminderControls
import com.caldatia.app.variant.VariantRuntime
import com.caldatia.app.variant.createVariantRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class NisaMedApplication : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the scope is never
     * cancelled in this class.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val reminderScheduler: ReminderScheduler by lazy { AndroidReminderScheduler(this) }

    /**
     * Declared before database but lazy, so declaration order does not matter; the database is
     * built on first use.
     */
    val reminderCoordinator: ReminderCoordinator by lazy {
        ReminderCoordinator(
            context = this,
            database = database,
            scheduler = reminderScheduler,
        )
    }

    /**
     * Each listed migration steps the schema by one version. An older file can only open if every
     * step up to the current version is present; otherwise Room's builder throws rather than
     * opening it.
     */
    val database: NisaMedDatabase by lazy {
        Room.databaseBuilder(
            applicationContext,
            NisaMedDatabase::class.java,
            "nisa-med.db",
        )
            .addMigrations(
                NisaMedDatabase.MIGRATION_1_2,
                NisaMedDatabase.MIGRATION_2_3,
                NisaMedDatabase.MIGRATION_3_4,
                NisaMedDatabase.MIGRATION_4_5,
            )
            .build()
    }

    val medicationRepository: MedicationRepository by lazy {
        LocalMedicationRepository(database, sessionStore)
    }

    val medicationOwnership: MedicationOwnership by lazy {
        MedicationOwnership(database, sessionStore)
    }

    /**
     * The same store instance is shared by the medication repository, ownership, runtime and
     * session logic.
     */
    internal val sessionStore: ProfileSessionStore by lazy { ProfileSessionStore(this) }

    val accountErasure: AccountRemoval by lazy { runtime.accountRemoval }

    /**
     * Private. The auth, entitlement, profile and erasure properties all delegate here, so
     * touching any one of them builds the runtime, along with the database and scheduler.
     */
    private val runtime: VariantRuntime by lazy {
        createVariantRuntime(
            context = this,
            sessionStore = sessionStore,
            database = database,
            scheduler = reminderScheduler,
        )
    }

    val authRepository: AuthRepository by lazy { runtime.authRepository }
    val entitlementRepository: EntitlementRepository by lazy { runtime.entitlementRepository }
    val profileRepository: ProfileRepository by lazy { runtime.profileRepository }
    /**
     * Held in memory only. It is null after each process start, so the first sign-in never
     * triggers the account-switch cleanup.
     */
    private var lastSignedInUid: String? = null

    override fun onCreate() {
        super.onCreate()
        val userManager = getSystemService(android.os.UserManager::class.java)
        // A missing UserManager is treated as unlocked.
        val unlocked = userManager?.isUserUnlocked != false
        if (!ReminderProcessRecovery.mayUseCredentialStorage(unlocked)) {
            Log.i(TAG, "process start before user unlock; reminder restore waits for USER_UNLOCKED")
            val filter = IntentFilter(Intent.ACTION_USER_UNLOCKED)
            // One-shot receiver: it unregisters itself, and runCatching absorbs the exception
            // Android throws if it is already unregistered.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    runCatching { unregisterReceiver(this) }
                    startAfterUnlock()
                }
            }
            // The RECEIVER_NOT_EXPORTED flag constant exists from API 33, so older releases use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(receiver, filter)
            }
            // Returns here so startAfterUnlock runs only from the receiver once unlock arrives.
            return
        }
        startAfterUnlock()
    }

    private fun startAfterUnlock() {
        // A failed connect is swallowed, so the channel, trace and session work still start.
        runCatching { EntitlementBackend.connect(this) }
        ReminderNotifications.createChannel(this)
        BootTrace.append(
            context = this,
            tag = TAG,
            message = "process start pid=${Process.myPid()} firebaseConfigured=${runtime.firebaseConfigured()}",
        )
        // Erasure runs before session collection begins. While finish runs, holdWelcomeRedirect
        // makes onAuthUserMissing pause instead of disarming. runCatching ensures the flag is
        // reset even if finish throws.
        applicationScope.launch {
            val erasedUid = sessionStore.pendingErasureUid()
            if (!erasedUid.isNullOrBlank()) {
                AccountDeletionNavigation.holdWelcomeRedirect = true
                runCatching { accountErasure.finish(erasedUid) }
                AccountDeletionNavigation.holdWelcomeRedirect = false
            }
            authRepository.session.collect { session ->
                when (session) {
                    // An unknown session leaves reminders and the stored owner as they are.
                    AppSession.Unknown -> BootTrace.append(
                        context = this@NisaMedApplication,
                        tag = TAG,
                        message = "session=unknown owner unchanged",
                    )
                    AppSession.SignedOut -> onAuthUserMissing()
                    is AppSession.SignedIn -> {
                        val userId = session.account.userId
                        val previous = lastSignedInUid
                        // Cleanup happens only on a real switch. Example: A then B clears A's
                        // selected subject and stops A's voice reminders. A then A again does
                        // neither.
                        if (previous != null && previous != userId) {
                            sessionStore.setSelectedSubject(previous, null)
                            VoiceReminderControls.stopOwner(this@NisaMedApplication, previous)
                        }
                        VoiceReminderControls.resumeOwner(userId)
                        lastSignedInUid = userId
                        medicationOwnership.claimLegacyOnce()
                        // A failure is logged by exception type only; the owner is still stored
                        // and reconciled below.
                        runCatching {
                            medicationRepository.ensurePrimarySubject(
                                ownerUid = userId,
                                preferredName = session.account.preferredName,
                            )
                        }.onFailure { error ->
                            BootTrace.append(
                                context = this@NisaMedApplication,
                                tag = TAG,
                                message = "primary-subject failed type=${error.javaClass.simpleName}",
                            )
                        }
                        // Stored before reconcile, so a later restoreReminders resolves this user
                        // as the stored owner.
                        sessionStore.setActiveReminderUserId(userId)
                        BootTrace.append(
                            context = this@NisaMedApplication,
                            tag = TAG,
                            message = "session=signed-in owner=${OwnerAlias.of(session.account.userId)} action=reconcile",
                        )
                        reminderCoordinator.reconcile(userId)
                    }
                }
            }
        }
    }

    /**
     * Three outcomes: pause while an account deletion holds the redirect, re-arm the stored owner,
     * or disarm every reminder.
     */
    internal suspend fun onAuthUserMissing() {
        if (AccountDeletionNavigation.holdWelcomeRedirect) {
            BootTrace.append(this, TAG, "session=signed-out action=paused-for-account-deletion")
            return
        }
        val storedSession = sessionStore.reminderSession()
        val firebasePresent = runtime.currentUid() != null
        // The step is computed with signedIn fixed to true, so only the stored owner decides it.
        // The Active check also makes userId available below.
        if (
            ReminderProcessRecovery.coldStart(
                signedIn = true,
                storedOwner = storedSession,
            ) == ReminderProcessRecovery.Step.RestoreStoredOwner &&
            storedSession is ReminderSession.Active
        ) {
            BootTrace.append(
                context = this,
                tag = TAG,
                message =
                    "session=signed-out firebasePresent=$firebasePresent " +
                        "stored=${OwnerAlias.of(storedSession.userId)} action=restore-stored-owner",
            )
            reminderCoordinator.reconcile(storedSession.userId)
            return
        }
        BootTrace.append(
            context = this,
            tag = TAG,
            message =
                "session=signed-out firebasePresent=$firebasePresent " +
                    "stored=${storedSession.sessionName()} action=disarm",
        )
        // Voice playback is stopped first, then reconcile with a null owner.
        VoiceReminderControls.stopAll(this)
        reminderCoordinator.reconcile(null)
    }

    /**
     * The reason string appears only in the trace lines.
     */
    suspend fun restoreReminders(reason: String) {
        medicationOwnership.claimLegacyOnce()
        val decision = resolveReminderOwner()
        val source = decision.source
        val ownerAlias = OwnerAlias.of(decision.userId)
        val firebasePresent = runtime.currentUid() != null
        BootTrace.append(
            context = this,
            tag = TAG,
            message = "restore reason=$reason source=$source owner=$ownerAlias firebasePresent=$firebasePresent",
        )
        // Persists the resolved owner unless it already came from the stored active session, so
        // the next resolve finds it stored.
        decision.userId?.takeIf {
            decision.source != ReminderOwnerResolver.Source.STORED_ACTIVE
        }?.let { sessionStore.setActiveReminderUserId(it) }
        val result = reminderCoordinator.reconcile(decision.userId)
        BootTrace.append(
            context = this,
            tag = TAG,
            message =
                "restore finished reason=$reason open=${result.openDoses} " +
                    "medications=${result.activeMedications} future=${result.futureSelected} " +
                    "unresolvedPast=${result.unresolvedPast} missedClosed=${result.missedClosed} " +
                    "armed=${result.armedReminders} expiryOnly=${result.expiryOnly}",
        )
    }

    private suspend fun resolveReminderOwner(): ReminderOwnerResolver.Decision {
        val storedSession = sessionStore.reminderSession()
        // Suspends until the snapshot flow emits, then uses only the account ids.
        val accounts = sessionStore.snapshot.first().accounts.keys
        val decision = ReminderOwnerResolver.resolve(
            stored = storedSession,
            firebaseUserId = runtime.currentUid(),
            storedAccountIds = accounts,
        )
        BootTrace.append(
            context = this,
            tag = TAG,
            message =
                "owner stored=${storedSession.sessionName()} accounts=${accounts.size} " +
                    "firebasePresent=${runtime.currentUid() != null} source=${decision.source} " +
                    "owner=${OwnerAlias.of(decision.userId)}",
        )
        return decision
    }

    suspend fun readReminderDiagnostics(): String {
        val storedSession = sessionStore.reminderSession()
        val userManager = getSystemService(android.os.UserManager::class.java)
        val alarmManager = getSystemService(AlarmManager::class.java)
        // Before Android 12 exact alarms need no grant, so true is reported. The `!!` is evaluated
        // only on S and later.
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager!!.canScheduleExactAlarms()
        val ownerId = (storedSession as? ReminderSession.Active)?.userId
        // Counts are reported only for an Active stored owner; any other session reports 0.
        val activeMedications = ownerId?.let { database.medicationDao().countActive(it) } ?: 0
        val openDoses = ownerId?.let {
            // Loads every open occurrence and filters by profileId in memory.
            database.reminderDao().getOpenOccurrences().count { occurrence -> occurrence.profileId == it }
        } ?: 0
        return buildString {
            // A missing UserManager reports unlocked, matching onCreate.
            appendLine("userUnlocked=${userManager?.isUserUnlocked ?: true}")
            appendLine("exactAlarms=$exactAllowed")
            appendLine("firebasePresent=${runtime.currentUid() != null}")
            appendLine("storedOwner=${storedSession.sessionName()} alias=${OwnerAlias.of(ownerId)}")
            appendLine("activeMedications=$activeMedications openDoses=$openDoses")
            appendLine(ReminderNotifications.environment(this@NisaMedApplication))
            append("--- trace ---\n")
            append(BootTrace.read(this@NisaMedApplication))
        }
    }

    /**
     * The result comes from VoiceEligibility, which is given the active owner, this occurrence's
     * owner and that owner's stored setting.
     */
    suspend fun voiceReminderEnabledFor(ownerUid: String): Boolean {
        val activeUserId = (sessionStore.reminderSession() as? ReminderSession.Active)?.userId
        val enabled = sessionStore.isVoiceReminderEnabled(ownerUid)
        return VoiceEligibility.allows(
            activeOwnerUid = activeUserId,
            occurrenceOwnerUid = ownerUid,
            voiceEnabled = enabled,
        )
    }

    fun observeVoiceReminderEnabled(ownerUid: String): Flow<Boolean> =
        sessionStore.observeVoiceReminderEnabled(ownerUid)

    suspend fun setVoiceReminderEnabled(ownerUid: String, enabled: Boolean) {
        sessionStore.setVoiceReminderEnabled(ownerUid, enabled)
    }

    /**
     * Fire-and-forget on the application scope; the caller is not told when it finishes or fails.
     */
    fun enterTestSession() {
        applicationScope.launch {
            runtime.enterTestSession()
        }
    }

    private companion object {
        const val TAG = "NisaMedBoot"
    }
}

/**
 * Short names for trace lines, so the session kind is logged without any user id.
 */
internal fun ReminderSession.sessionName(): String = when (this) {
    ReminderSession.Unset -> "unset"
    ReminderSession.SignedOut -> "signed-out"
    is ReminderSession.Active -> "active"
}
