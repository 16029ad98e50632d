/*
 * Holds per-user session maps keyed by uid, plus the uid of the user who currently gets reminders.
 */
package com.caldatia.app.domain.account

data class AccountSessionRecords(
    val accounts: Map<String, String>,
    val selectedSubjects: Map<String, String>,
    val voiceReminders: Map<String, Boolean>,
    val activeReminderUserId: String?,
) {
    /**
     * Returns a new record with ownerUid's entries dropped from all three maps.
     * activeReminderUserId is cleared only when it is that uid. An absent key leaves a map
     * unchanged.
     */
    fun without(ownerUid: String): AccountSessionRecords =
        AccountSessionRecords(
            accounts = accounts - ownerUid,
            selectedSubjects = selectedSubjects - ownerUid,
            voiceReminders = voiceReminders - ownerUid,
            activeReminderUserId = if (activeReminderUserId == ownerUid) null else activeReminderUserId,
        )
}
