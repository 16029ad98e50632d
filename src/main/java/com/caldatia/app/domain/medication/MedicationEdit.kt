/*
 * Applies an edit to an active medication of the given profile. The schedules' original zone is
 * kept, and the draft is turned into a plan with reused or new schedule ids. Before any write, it
 * checks that every planned schedule can still produce a future occurrence. It then deletes
 * replaceable future occurrences, rewrites the medication, schedules and dates through the writer,
 * and replenishes occurrences. The result returns removed, created and armable occurrences for
 * alarm repair.
 */
package com.caldatia.app.domain.medication

import com.caldatia.app.data.local.entity.DoseOccurrenceEntity
import com.caldatia.app.data.local.entity.MedicationEntity
import com.caldatia.app.data.local.entity.ScheduleEntity
import com.caldatia.app.domain.scheduling.OccurrenceStockPlan
import com.caldatia.app.reminder.ReminderRestorePlan
import java.time.LocalDate
import java.time.ZoneId

/** Applies one medication edit and returns reminder repair inputs. */
object MedicationEdit {
  /** User-safe unavailable error. */
  const val UNAVAILABLE = "This medication is no longer available."

  /**
   * Writes the replacement and returns work for runtime alarms after its success.
   */
  suspend fun apply(
    medication: MedicationEntity,
    draft: AddMedicationDraft,
    profileId: String,
    nowEpochMillis: Long,
    zone: ZoneId,
    today: LocalDate,
    newScheduleId: (Int) -> String,
    writer: MedicationEditWriter,
  ): MedicationEditResult {
    // Fails with UNAVAILABLE when the medication belongs to another profile or is inactive.
    check(medication.profileId == profileId && medication.isActive) { UNAVAILABLE }
    val current = writer.schedules(medication.id)
    // Fails when no schedule is active, so the first active schedule used below always exists.
    current.filter(ScheduleEntity::isActive).ifEmpty { error(UNAVAILABLE) }
    // Keep the zone the existing schedules were created in; fall back if it is no longer valid.
    val existingZone = try {
      ZoneId.of(current.first { it.isActive }.timezoneId)
    } catch (e: Throwable) {
      zone
    }
    val assignment = MedicationEditIds.assign(
      existing = current,
      timeCount = draft.times.size,
      newId = newScheduleId,
    )
    val plan = AddMedicationDrafts.toPlan(
      draft = draft,
      profileId = profileId,
      nowEpochMillis = nowEpochMillis,
      zone = existingZone,
      medicationId = medication.id,
      scheduleIds = assignment.activeIds,
      today = today,
    )
    // Only occurrences of active schedules are loaded. Occurrences the boundary rule does not mark
    // as replaceable stay protected and are passed to planning.
    val existing = writer.occurrences(current.filter(ScheduleEntity::isActive).map(
      ScheduleEntity::id))
    val replaceable = existing.filter {
      MedicationEditBoundary.isReplaceableFuture(it, nowEpochMillis)
    }
    val obsoleteIds = replaceable.map(DoseOccurrenceEntity::id)
    val protectedOccurrences = existing.filterNot { it.id in obsoleteIds.toSet() }
    val edited = medication.copy(
      name = plan.medication.name,
      dosage = plan.medication.dosage,
      isActive = true,
      updatedAtEpochMillis = nowEpochMillis,
    )
    val datesBySchedule = plan.selectedDates.groupBy { it.scheduleId }.mapValues { (_, value) ->
      value.map { it.localDate }
    }
    // This dry run happens before any write, so a schedule without a future occurrence aborts the
    // edit with storage unchanged.
    plan.schedules.forEach { schedule ->
      check(
        OccurrenceStockPlan.plan(
          schedule = schedule,
          medication = edited,
          existing = protectedOccurrences.filter { it.scheduleId == schedule.id },
          selectedLocalDates = datesBySchedule[schedule.id].orEmpty(),
          nowEpochMillis = nowEpochMillis,
        ).isNotEmpty()
      ) { "No future occurrence" }
    }
    if (replaceable.isNotEmpty()) {
      // Events are deleted before the occurrences they belong to.
      writer.deleteEvents(obsoleteIds)
      writer.deleteOccurrences(obsoleteIds)
    }
    (assignment.activeIds + assignment.retiredIds).distinct().forEach { writer.deleteDates(it) }
    writer.upsertMedication(edited)
    plan.schedules.forEach { writer.upsertSchedule(it) }
    assignment.retiredIds.forEach { writer.retireSchedule(it) }
    if (plan.selectedDates.isNotEmpty()) {
      writer.insertDates(plan.selectedDates)
    }
    val created = mutableListOf<DoseOccurrenceEntity>()
    plan.schedules.forEach {
      // Replenishing runs after the writes, so it sees the new schedule and dates. An empty result
      // still fails here.
      val replenished = writer.replenish(it.id, nowEpochMillis, profileId)
      check(replenished.isNotEmpty()) { "No future occurrence" }
      created += replenished
    }
    return MedicationEditResult(
      removedFuture = replaceable,
      created = created,
      arm = ReminderRestorePlan.select(protectedOccurrences.filter {
        // Only pending or snoozed protected occurrences, plus the new ones, are candidates for
        // reminders.
        it.lifecycleState == "PENDING" || it.lifecycleState == "SNOOZED"
      } + created, nowEpochMillis).reminders,
    )
  }
}
