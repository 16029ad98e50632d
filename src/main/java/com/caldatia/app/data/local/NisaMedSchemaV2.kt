/*
 * Holds the version 2 schema changes and applies them through a SchemaMigrationSession. First it
 * runs the column and table DDL and backfills medication name and dosage into dose occurrences.
 * Then it sets a start date for each schedule from its medication's creation time. The order
 * matters because startLocalDate must exist before setScheduleStartDate writes it.
 */
package com.caldatia.app.data.local

internal object NisaMedSchemaV2 {
    /**
     * The LEFT JOIN keeps schedules whose medication row is missing and returns a null
     * createdAtEpochMillis for them. The aliases match the names that columnIndex looks up.
     */
    const val SCHEDULE_START_QUERY: String =
        "SELECT schedules.id AS id, schedules.timezoneId AS timezoneId, " +
            "medications.createdAtEpochMillis AS createdAtEpochMillis " +
            "FROM schedules LEFT JOIN medications ON medications.id = schedules.medicationId"

    /**
     * ADD COLUMN with NOT NULL needs a default for existing rows, hence 'WEEKLY_MASK', 'NONE' and
     * ''. The UPDATE copies name and dosage from medications, and COALESCE keeps the display name
     * non-null when the medication is gone. schedule_dates rows cascade-delete with their schedule
     * when foreign keys are enforced.
     */
    val statements: List<String> =
        listOf(
        """ALTER TABLE `schedules` ADD COLUMN `recurrenceType` TEXT NOT NULL DEFAULT 'WEEKLY_MASK'""",
        """ALTER TABLE `schedules` ADD COLUMN `intervalDays` INTEGER""",
        """ALTER TABLE `schedules` ADD COLUMN `startLocalDate` TEXT""",
        """ALTER TABLE `schedules` ADD COLUMN `endMode` TEXT NOT NULL DEFAULT 'NONE'""",
        """ALTER TABLE `schedules` ADD COLUMN `endAfterDays` INTEGER""",
        """ALTER TABLE `schedules` ADD COLUMN `endLocalDate` TEXT""",
        """ALTER TABLE `dose_occurrences` ADD COLUMN `medicationDisplayName` TEXT NOT NULL DEFAULT ''""",
        """ALTER TABLE `dose_occurrences` ADD COLUMN `medicationDosageText` TEXT""",
        """UPDATE `dose_occurrences` SET `medicationDisplayName` = COALESCE((SELECT `name` FROM `medications` WHERE `medications`.`id` = `dose_occurrences`.`medicationId`), ''), `medicationDosageText` = (SELECT `dosage` FROM `medications` WHERE `medications`.`id` = `dose_occurrences`.`medicationId`)""",
        """CREATE TABLE IF NOT EXISTS `schedule_dates` (`scheduleId` TEXT NOT NULL, `localDate` TEXT NOT NULL, PRIMARY KEY(`scheduleId`, `localDate`), FOREIGN KEY(`scheduleId`) REFERENCES `schedules`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )""",
        """CREATE INDEX IF NOT EXISTS `index_schedule_dates_scheduleId` ON `schedule_dates` (`scheduleId`)""",
        )

    /**
     * Schedules without a medication creation time are skipped and keep a null startLocalDate.
     * Every other schedule gets ScheduleStartDates.fromCreatedAt, computed from its creation time
     * and timezoneId.
     */
    fun migrate(session: SchemaMigrationSession) {
        statements.forEach(session::exec)
        session.scheduleStartSources().forEach { source ->
            val createdAtEpochMillis = source.createdAtEpochMillis ?: return@forEach
            session.setScheduleStartDate(
                scheduleId = source.scheduleId,
                startLocalDate = ScheduleStartDates.fromCreatedAt(createdAtEpochMillis, source.timezoneId),
            )
        }
    }
}
