/*
 * Maps rows of the Room table dose_events to immutable DoseEventEntity values, with event type,
 * actor type and sync state held as plain strings.
 */
package com.caldatia.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Serves an occurrence's events; deviceActionAtEpochMillis is indexed for lookups by action time.
 */
@Entity(
    tableName = "dose_events",
    indices = [
        Index(value = ["occurrenceId"]),
        Index(value = ["deviceActionAtEpochMillis"]),
    ],
)
/**
 * Only serverReceivedAtEpochMillis is optional and defaults to null; every other column,
 * deviceActionAtEpochMillis included, must be given when an event is built.
 */
data class DoseEventEntity(
    @PrimaryKey val id: String,
    val occurrenceId: String,
    val eventType: String,
    val actorId: String,
    val actorType: String,
    val deviceActionAtEpochMillis: Long,
    val serverReceivedAtEpochMillis: Long? = null,
    val syncState: String,
)
