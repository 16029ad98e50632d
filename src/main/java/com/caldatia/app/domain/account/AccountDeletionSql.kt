/*
 * Holds the DELETE statements that erase one account's rows, and each statement has exactly one ?
 * placeholder for the account id.
 */
package com.caldatia.app.domain.account

/**
 * Provides the SQL that deletes an account's data, in order, child tables first.
 */
object AccountDeletionSql {
    /**
     * Order matters: dose_events and schedule_dates are found through their parent tables by
     * subquery, so they must be deleted before those parents.
     */
    val statements: List<String> = listOf(
        "DELETE FROM dose_events WHERE occurrenceId IN (SELECT id FROM dose_occurrences WHERE profileId = ?)",
        "DELETE FROM dose_occurrences WHERE profileId = ?",
        "DELETE FROM supply_ledger_entries WHERE profileId = ?",
        "DELETE FROM medication_supply WHERE profileId = ?",
        "DELETE FROM schedule_dates WHERE scheduleId IN (SELECT schedules.id FROM schedules INNER JOIN medications ON medications.id = schedules.medicationId WHERE medications.profileId = ?)",
        "DELETE FROM schedules WHERE medicationId IN (SELECT id FROM medications WHERE profileId = ?)",
        "DELETE FROM medications WHERE profileId = ?",
        "DELETE FROM medication_subjects WHERE ownerUid = ?",
    )
}
