/*
 * Keeps local per-account session state in one Preferences DataStore. Account records, selected
 * subjects and voice-reminder opt-ins are each stored as a JSON object keyed by user id under a
 * single string key. The active reminder user, legacy claim decision and pending erasure are
 * stored as plain strings. Every write runs inside DataStore edit, which decodes the current JSON,
 * changes a mutable copy and re-encodes it in one transaction, so overlapping edits for different
 * accounts are applied one after another rather than overwriting each other. Reads either take the
 * first emission for a point-in-time value, or map the data flow through distinctUntilChanged so
 * observers see only changes.
 */
package com.caldatia.app.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.caldatia.app.domain.session.LocalAccount
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.session.ProfileSubject
import com.caldatia.app.domain.session.ReminderSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Persists local per-account session state in the session DataStore:
 *   * account records (email, phone, onboarding checkpoint, ...)
 *   * active reminder user (routing value, not auth state)
 *   * legacy claim decision, selected subjects, voice-reminder opt-ins
 *   * pending account erasure
 */
class ProfileSessionStore(private val context: Context) {

    private val accountsKey = stringPreferencesKey("accounts_json")
    private val activeUserKey = stringPreferencesKey("active_reminder_user_id")

    /**
     * Re-decodes the whole accounts JSON on every DataStore emission, including emissions caused
     * by unrelated keys; distinctUntilChanged drops those when the new SessionSnapshot compares
     * equal to the last one.
     */
    val snapshot: Flow<SessionSnapshot> = context.sessionDataStore.data
        .map { prefs -> SessionSnapshot(decodeAccounts(prefs[accountsKey].orEmpty())) }
        .distinctUntilChanged()

    /**
     * Goes through snapshot, so a missing record and a record that failed to decode both give
     * null.
     */
    suspend fun account(userId: String): LocalAccount? = snapshot.first().accounts[userId]

    suspend fun bind(
        userId: String,
        email: String?,
        phone: String?,
    ): LocalAccount {
        // Captured from inside the edit lambda because edit returns the whole Preferences, not the
        // value computed; checkNotNull holds because both branches assign it.
        var result: LocalAccount? = null
        context.sessionDataStore.edit { prefs ->
            val current = decodeAccounts(prefs[accountsKey].orEmpty()).toMutableMap()
            val existing = current[userId]
            // A new record starts with an empty preferred name, subject MYSELF, simple mode off
            // and checkpoint PROFILE.
            val updated = if (existing == null) {
                LocalAccount(
                    userId,
                    email,
                    phone,
                    "",
                    ProfileSubject.MYSELF,
                    null,
                    false,
                    null,
                    OnboardingCheckpoint.PROFILE,
                )
            } else {
                // A null argument keeps the stored value, so bind can add or replace contact
                // details but never clear them; e.g. bind("u1", null, "p2") keeps u1's email and
                // sets its phone to p2.
                existing.copy(
                    email = email ?: existing.email,
                    phone = phone ?: existing.phone,
                )
            }
            current[userId] = updated
            prefs[accountsKey] = encode(current)
            result = updated
        }
        return checkNotNull(result)
    }

    suspend fun reminderSession(): ReminderSession =
        reminderSessionOf(context.sessionDataStore.data.first()[activeUserKey])

    /**
     * Live routing value for reminder storage (see [reminderSessionOf]).
     */
    fun observeReminderSession(): Flow<ReminderSession> =
        context.sessionDataStore.data
            .map { prefs -> reminderSessionOf(prefs[activeUserKey]) }
            .distinctUntilChanged()

    /**
     * Three states: a key never written is Unset, a blank value is SignedOut (what
     * setActiveReminderUserId(null) and eraseAccountSession leave behind), and anything else is
     * Active with the raw id.
     */
    internal fun reminderSessionOf(raw: String?): ReminderSession = when {
        raw == null -> ReminderSession.Unset
        raw.isBlank() -> ReminderSession.SignedOut
        else -> ReminderSession.Active(raw)
    }

    /**
     * Null is written as an empty string rather than removing the key, so reminderSessionOf
     * reports SignedOut instead of Unset.
     */
    suspend fun setActiveReminderUserId(userId: String?) {
        context.sessionDataStore.edit { prefs ->
            prefs[activeUserKey] = userId.orEmpty()
        }
    }

    private val legacyClaimKey = stringPreferencesKey("legacy_medication_claim")
    private val selectedSubjectsKey = stringPreferencesKey("selected_subjects_json") // ownerUid -> subjectId
    private val voiceRemindersKey = stringPreferencesKey("voice_reminders_json") // ownerUid -> true (absent = off)
    private val pendingErasureKey = stringPreferencesKey("pending_account_erasure_uid")

    /**
     * Device-wide legacy claim decision; null = not decided yet.
     */
    suspend fun legacyClaimDecision(): String? =
        context.sessionDataStore.data.first()[legacyClaimKey]

    /**
     * Overwrites any earlier decision unconditionally.
     */
    suspend fun setLegacyClaimDecision(decision: String) {
        context.sessionDataStore.edit { prefs -> prefs[legacyClaimKey] = decision }
    }

    /** Last-selected subject for an owner; null when none is stored. */
    fun selectedSubjectId(ownerUid: String): Flow<String?> =
        context.sessionDataStore.data
            .map { prefs -> decodeSelected(prefs[selectedSubjectsKey].orEmpty())[ownerUid] }
            .distinctUntilChanged()

    /**
     * A null or blank subject removes the owner's entry, so selectedSubjectId then emits null;
     * decodeSelected drops blank values too.
     */
    suspend fun setSelectedSubject(ownerUid: String, subjectId: String?) {
        context.sessionDataStore.edit { prefs ->
            val current = decodeSelected(prefs[selectedSubjectsKey].orEmpty()).toMutableMap()
            if (subjectId.isNullOrBlank()) current.remove(ownerUid) else current[ownerUid] = subjectId
            prefs[selectedSubjectsKey] = encodeSelected(current)
        }
    }

    // Per-account opt-in for voice reminders. Off by default (absent key = false);
    // removed by eraseAccountSession.
    fun observeVoiceReminderEnabled(ownerUid: String): Flow<Boolean> =
        context.sessionDataStore.data
            .map { prefs -> decodeFlags(prefs[voiceRemindersKey].orEmpty())[ownerUid] == true }
            .distinctUntilChanged()

    /**
     * Point-in-time read of the per-account voice-reminder opt-in
     * (see [observeVoiceReminderEnabled]).
     */
    suspend fun isVoiceReminderEnabled(ownerUid: String): Boolean =
        decodeFlags(context.sessionDataStore.data.first()[voiceRemindersKey].orEmpty())[ownerUid] == true

    /**
     * Disabling removes the entry instead of storing false, in line with encodeFlags writing only
     * true entries.
     */
    suspend fun setVoiceReminderEnabled(ownerUid: String, enabled: Boolean) {
        context.sessionDataStore.edit { prefs ->
            val current = decodeFlags(prefs[voiceRemindersKey].orEmpty()).toMutableMap()
            if (enabled) current[ownerUid] = true else current.remove(ownerUid)
            prefs[voiceRemindersKey] = encodeFlags(current)
        }
    }

    /** Owner whose account erasure is pending; null = none. */
    suspend fun pendingErasureUid(): String? =
        context.sessionDataStore.data.first()[pendingErasureKey]?.takeIf { it.isNotBlank() }

    /**
     * Blank is treated like null and removes the key; pendingErasureUid also filters blank values,
     * so both paths read as none.
     */
    suspend fun setPendingErasureUid(ownerUid: String?) {
        context.sessionDataStore.edit { prefs ->
            if (ownerUid.isNullOrBlank()) prefs.remove(pendingErasureKey) else prefs[pendingErasureKey] = ownerUid
        }
    }

    /**
     * Removes all locally stored state for [ownerUid]: the account record, its
     * selected subject and voice-reminder opt-in, and clears the active and
     * pending-erasure markers if they point at this owner.
     */
    suspend fun eraseAccountSession(ownerUid: String) {
        // All removals happen in one edit, so observers never see an owner whose account is gone
        // but whose flags remain.
        context.sessionDataStore.edit { prefs ->
            val accounts = decodeAccounts(prefs[accountsKey].orEmpty()).toMutableMap()
            accounts.remove(ownerUid)
            prefs[accountsKey] = encode(accounts)

            val selected = decodeSelected(prefs[selectedSubjectsKey].orEmpty()).toMutableMap()
            selected.remove(ownerUid)
            prefs[selectedSubjectsKey] = encodeSelected(selected)

            val voiceEnabled = decodeFlags(prefs[voiceRemindersKey].orEmpty()).toMutableMap()
            voiceEnabled.remove(ownerUid)
            prefs[voiceRemindersKey] = encodeFlags(voiceEnabled)

            // The active marker is reset to blank, giving SignedOut rather than Unset, and only
            // when it names this owner; another owner's active or pending marker is left alone.
            if (prefs[activeUserKey] == ownerUid) prefs[activeUserKey] = ""
            if (prefs[pendingErasureKey] == ownerUid) prefs.remove(pendingErasureKey)
        }
    }

    suspend fun update(
        userId: String,
        transform: (LocalAccount) -> LocalAccount,
    ): LocalAccount? {
        var result: LocalAccount? = null
        context.sessionDataStore.edit { prefs ->
            val current = decodeAccounts(prefs[accountsKey].orEmpty()).toMutableMap()
            // With no record for userId, return@edit leaves preferences unchanged and the method
            // returns null; transform is never called.
            val existing = current[userId] ?: return@edit
            // transform runs inside the edit transaction, after the latest stored record is read.
            val next = transform(existing)
            current[userId] = next
            prefs[accountsKey] = encode(current)
            result = next
        }
        return result
    }

    // ── serialization ─────────────────────────────────────────────────────────

    private fun encode(accounts: Map<String, LocalAccount>): String {
        val root = JSONObject()
        accounts.forEach { (userId, account) ->
            root.put(userId, account.toJson())
        }
        return root.toString()
    }

    private fun decodeAccounts(raw: String): Map<String, LocalAccount> {
        // Blank or absent stored text means no accounts.
        if (raw.isBlank()) return emptyMap()
        // Any parse error, including a value that is not a JSON object, turns the whole result
        // into an empty map, while a single record whose checkpoint does not parse is skipped by
        // toAccount.
        return runCatching {
            val root = JSONObject(raw)
            buildMap {
                root.keys().forEach { userId ->
                    root.getJSONObject(userId).toAccount(userId)?.let { put(userId, it) }
                }
            }
        }.getOrDefault(emptyMap())
    }

    private fun encodeSelected(selectedSubjects: Map<String, String>): String {
        val root = JSONObject()
        selectedSubjects.forEach { (ownerUid, subjectId) -> root.put(ownerUid, subjectId) }
        return root.toString()
    }

    private fun decodeSelected(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        // Unparseable text gives an empty map; non-blank values are kept as strings.
        return runCatching {
            val root = JSONObject(raw)
            buildMap {
                root.keys().forEach { ownerUid ->
                    root.optString(ownerUid).takeIf(String::isNotBlank)
                        ?.let { put(ownerUid, it) }
                }
            }
        }.getOrDefault(emptyMap())
    }

    // Stored as the owner uids of enabled accounts only; absent key means off.
    private fun encodeFlags(flags: Map<String, Boolean>): String {
        val root = JSONObject()
        // False entries are dropped, so the stored object holds only enabled owners.
        flags.forEach { (ownerUid, enabled) -> if (enabled) root.put(ownerUid, true) }
        return root.toString()
    }

    private fun decodeFlags(raw: String): Map<String, Boolean> {
        if (raw.isBlank()) return emptyMap()
        return runCatching {
            val root = JSONObject(raw)
            buildMap {
                // A value that is not a boolean true, or is missing, counts as off.
                root.keys().forEach { ownerUid ->
                    if (root.optBoolean(ownerUid, false)) put(ownerUid, true)
                }
            }
        }.getOrDefault(emptyMap())
    }
}

/**
 * Top-level delegate, so every ProfileSessionStore built from the same application shares one
 * DataStore for this file name.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "nisa_session")

private fun LocalAccount.toJson(): JSONObject =
    JSONObject().apply {
        // Null fields are written as JSONObject.NULL so the keys stay present; optionalString
        // reads them back as null.
        put("email", email ?: JSONObject.NULL)
        put("phone", phone ?: JSONObject.NULL)
        put("preferredName", preferredName)
        put("subject", subject)
        put("gender", gender ?: JSONObject.NULL)
        put("simpleMode", simpleMode)
        put("photoPath", photoPath ?: JSONObject.NULL)
        // Stored by enum name; a renamed constant would make valueOf fail in toAccount and drop
        // the record.
        put("checkpoint", checkpoint.name)
    }

private fun JSONObject.toAccount(userId: String): LocalAccount? {
    // A missing or unknown checkpoint makes the whole record null, so decodeAccounts omits it.
    val checkpoint = runCatching { OnboardingCheckpoint.valueOf(getString("checkpoint")) }.getOrNull()
        ?: return null
    // A blank or missing subject falls back to MYSELF, missing simpleMode reads as false and
    // missing preferredName as empty.
    return LocalAccount(
        userId = userId,
        email = optionalString("email"),
        phone = optionalString("phone"),
        preferredName = optString("preferredName"),
        subject = optString("subject").ifBlank { ProfileSubject.MYSELF },
        gender = optionalString("gender"),
        simpleMode = optBoolean("simpleMode", false),
        photoPath = optionalString("photoPath"),
        checkpoint = checkpoint
)
}

/**
 * The isNull check keeps a stored JSONObject.NULL from being read as text, and blank strings also
 * come back as null.
 */
private fun JSONObject.optionalString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
