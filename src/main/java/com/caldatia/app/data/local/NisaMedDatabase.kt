/*
 * Declares the Room database over eight entity tables at schema version 5. It exposes four DAOs
 * and one Migration object for each version step from 1 to 5. Defining the migrations here does
 * not apply them; Room uses them only once they are registered on the database builder.
 */
package com.caldatia.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import com.caldatia.app.data.local.dao.MedicationDao
import com.caldatia.app.data.local.dao.MedicationSubjectDao
import com.caldatia.app.data.local.dao.ReminderDao
import com.caldatia.app.data.local.dao.SupplyDao
import com.caldatia.app.data.local.entity.DoseEventEntity
import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import com.caldatia.app.data.local.entity.MedicationSupplyEntity
import com.caldatia.app.data.local.entity.ScheduleDateEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.data.local.entity.SupplyLedgerEntryEntity

/**
 * Raising version needs a Migration from the previous number. Without one, Room cannot open
 * existing databases at the old version unless destructive fallback is configured on the builder.
 */
@Database(
    entities = [
        MedicationEntity::class,
        MedicationSubjectEntity::class,
        ScheduleEntity::class,
        ScheduleDateEntity::class,
        DoseOccurrenceEntity::class,
        DoseEventEntity::class,
        MedicationSupplyEntity::class,
        SupplyLedgerEntryEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class NisaMedDatabase : RoomDatabase() {
    abstract fun medicationDao(): MedicationDao

    abstract fun medicationSubjectDao(): MedicationSubjectDao

    abstract fun reminderDao(): ReminderDao

    abstract fun supplyDao(): SupplyDao

    /**
     * Each migration covers exactly one step, and Room chains them in order. For example, a
     * version 2 database runs MIGRATION_2_3, then MIGRATION_3_4, then MIGRATION_4_5.
     */
    companion object {
        val MIGRATION_1_2: Migration = NisaMedMigration1To2()
        val MIGRATION_2_3: Migration = NisaMedMigration2To3()
        val MIGRATION_3_4: Migration = NisaMedMigration3To4()
        val MIGRATION_4_5: Migration = NisaMedMigration4To5()
    }
}
