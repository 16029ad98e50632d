package com.caldatia.app.domain.dashboard

/** The Home missed-dose alert banner. */
data class MissedDoseAlert(
    val count: Int,
    val medicationName: String,
    /** Human-readable time label of the missed dose. */
    val whenLabel: String,
)
