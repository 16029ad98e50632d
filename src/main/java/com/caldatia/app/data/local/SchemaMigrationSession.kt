package com.caldatia.app.data.local

/**
 * Minimal mutable SQL session for migrations that mutate both schema and data.
 */
internal interface SchemaMigrationSession {
    fun exec(sql: String)
    /**
     * Returns one entry per schedule. createdAtEpochMillis is null when no parent medication
     * matches.
     */
    fun scheduleStartSources(): List<ScheduleStartSource>
    fun setScheduleStartDate(scheduleId: String, startLocalDate: String)
}
