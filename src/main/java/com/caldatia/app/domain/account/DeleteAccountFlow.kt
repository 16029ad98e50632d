/*
 * Runs the delete-account wizard. It maps the chosen reason to a help-screen variant and moves
 * through Reason, Help, Confirm and Success, where a null result means the move is not allowed.
 */
package com.caldatia.app.domain.account

object DeleteAccountFlow {
    fun helpMode(reason: DeleteReason): DeleteHelpMode = when (reason) {
        // Only three reasons get a specific help mode. Every remaining reason gets Thanks.
        DeleteReason.RemindersNotWorking -> DeleteHelpMode.Reminders
        DeleteReason.PrivacyConcerns -> DeleteHelpMode.Privacy
        DeleteReason.DifficultToUse -> DeleteHelpMode.Default
        DeleteReason.NoLongerNeeded,
        DeleteReason.MissingFeatures,
        DeleteReason.SwitchingApps,
        DeleteReason.Other,
        -> DeleteHelpMode.Thanks
    }

    fun forward(step: DeleteStep, reason: DeleteReason?): DeleteStep? = when (step) {
        // The wizard cannot leave Reason until a reason has been chosen.
        DeleteStep.Reason -> if (reason != null) DeleteStep.Help else null
        DeleteStep.Help -> DeleteStep.Confirm
        DeleteStep.Confirm -> DeleteStep.Success
        // Success is terminal: neither forward nor back leaves it.
        DeleteStep.Success -> null
    }

    fun back(step: DeleteStep): DeleteStep? = when (step) {
        DeleteStep.Reason -> null
        DeleteStep.Help -> DeleteStep.Reason
        DeleteStep.Confirm -> DeleteStep.Help
        DeleteStep.Success -> null
    }
}
