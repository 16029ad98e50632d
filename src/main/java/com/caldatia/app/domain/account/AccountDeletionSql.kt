package com.caldatia.app.domain.account

/**
 * 계정 데이터 삭제 SQL을 자식 테이블부터 순서대로 제공합니다.
 */
object AccountDeletionSql {
    /**
     * Each statement binds a single id. Children run first, because dose_events and schedule_dates
     * find their rows through parent tables that later statements empty.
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
