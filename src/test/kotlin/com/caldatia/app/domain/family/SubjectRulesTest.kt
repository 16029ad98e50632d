/*
 * Checks how subjects are chosen and seeded on lists of MedicationSubjectEntity rows.
 * SubjectSelection builds the selector from one owner's active subjects and falls back to the
 * primary when the requested id is unusable. PrimarySubjectPlan decides whether to insert a
 * primary or rename it, without writing anything itself.
 */
package com.caldatia.app.domain.family

import com.caldatia.app.data.local.entity.MedicationSubjectEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubjectRulesTest {
    /**
     * Primary subjects get the relationship "Me" and all others "Parent".
     */
    private fun subject(id: String, name: String, primary: Boolean = false, active: Boolean = true, owner: String = "owner") =
        MedicationSubjectEntity(id, owner, name, if (primary) "Me" else "Parent", primary, active, 0L, null)

    @Test fun selectorOffersTheOwnersActiveSubjectsPrimaryFirstAndFallsBackToThePrimary() {
        val subjects = listOf(
            subject("z", "Zoe"), subject("me", "Ana", primary = true), subject("b", "Bob"),
            subject("gone", "Old", active = false), subject("foreign", "Eve", owner = "other"),
        )
        // "foreign" belongs to another owner, so the selection falls back to the primary "me".
        val state = SubjectSelection.selector("owner", subjects, "foreign")
        assertEquals("me", state.selectedId)
        // The primary comes first under the label "Me", not its display name "Ana", and the rest
        // follow by name. Inactive and foreign subjects are left out.
        assertEquals(listOf(SubjectChoice("me", "Me"), SubjectChoice("b", "Bob"), SubjectChoice("z", "Zoe")), state.choices)
        assertEquals("Bob", SubjectSelection.selector("owner", subjects, "b").label)
        // With no primary and an inactive requested subject, resolve finds nothing.
        assertNull(SubjectSelection.resolve("owner", subjects.filterNot { it.isPrimary }, "gone"))
    }

    @Test fun primaryIsSeededOnceAndOnlyADefaultNameIsRenamed() {
        // The only primary belongs to another owner, so a new primary is planned with the given id
        // "new". The blank name falls back to "Me".
        val seeded = PrimarySubjectPlan.plan("owner", "  ", listOf(subject("x", "Eve", primary = true, owner = "other")), 7L, "new")
        assertEquals("new", seeded.primaryId)
        assertEquals(listOf<Any?>("Me", true, true, null), seeded.insert!!.let { listOf(it.displayName, it.isPrimary, it.isActive, it.archivedAtEpochMillis) })
        val renamed = PrimarySubjectPlan.plan("owner", " Ana ", listOf(subject("me", "Me", primary = true)), 7L, "new")
        assertEquals(listOf<Any?>(null, "me", "Ana", "me"), listOf(renamed.insert, renamed.renamePrimaryId, renamed.renameTo, renamed.primaryId))
        val kept = PrimarySubjectPlan.plan("owner", "Ana", listOf(subject("me", "Annie", primary = true)), 7L, "new")
        assertNull(kept.renamePrimaryId)
    }
}
