package com.caldatia.app.domain.history

/** Outcome of checking whether a dose's final status may be corrected. */
sealed class CorrectionDecision {

    /** A permitted edit to an occurrence owned by the supplied profile. */
    data class Apply(
        val fromState: String,
        val targetState: String,
        /** Positive quantities are restored; negative quantities are additionally deducted. */
        val supplyDeltaScaled: Long,
    ) : CorrectionDecision()

    /** The selected status is already current, so no write may be issued. */
    data object AlreadyCurrent : CorrectionDecision()

    /** The target state is not a permitted correction from the current state. */
    data object NotAllowed : CorrectionDecision()

    /** The occurrence is absent or is not owned by the supplied scoped profile. */
    data object NotFound : CorrectionDecision()
}
