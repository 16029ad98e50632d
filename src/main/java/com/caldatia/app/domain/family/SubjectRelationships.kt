/*
 * Defines the relationship labels a subject can carry, keeping the primary's "Me" apart from the
 * family choices.
 */
package com.caldatia.app.domain.family

/** Relationship vocabulary for medication subjects. */
object SubjectRelationships {
    const val ME = "Me"
    const val MOTHER = "Mother"
    const val FATHER = "Father"
    const val SPOUSE = "Spouse"
    const val CHILD = "Child"
    const val OTHER = "Other"

    /**
     * Leaves out ME, which PrimarySubjectPlan assigns to the seeded primary subject.
     */
    val family: List<String> = listOf(MOTHER, FATHER, SPOUSE, CHILD, OTHER)
}
