/*
 * Lists the database operations NisaMedSchemaV3.collapseDuplicates needs, so its merge logic runs
 * against any implementation.
 */
package com.caldatia.app.data.local

internal interface DuplicateCollapseSession {
    fun occurrences(): List<OccurrenceKeyRow>

    fun retargetEvents(
        fromOccurrenceId: String,
        toOccurrenceId: String,
    )

    fun deleteOccurrence(id: String)

    fun exec(sql: String)
}
