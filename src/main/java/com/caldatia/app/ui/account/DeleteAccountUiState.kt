package com.caldatia.app.ui.account

import com.caldatia.app.domain.account.DeleteReason
import com.caldatia.app.domain.account.DeleteStep
import com.caldatia.app.domain.account.ReauthProvider

/**
 * Everything the account-delete screen renders, in one immutable snapshot.
 */
data class DeleteAccountUiState(
    /** Where the guided flow currently is. */
    val step: DeleteStep = DeleteStep.Reason,
    /** The selected reason; null until the user picks one. */
    val reason: DeleteReason? = null,
    /** Free text entered for the reason. */
    val otherText: String = "",
    /** An operation is in flight. */
    val busy: Boolean = false,
    /** A user-facing message, if any. */
    val message: String? = null,
    /** Re-auth panel is shown. */
    val reauthVisible: Boolean = false,
    /** Which inline re-auth panel the UI shows. */
    val reauthProvider: ReauthProvider? = null,
    /** The phone code has been sent and is awaiting input. */
    val codeSent: Boolean = false,
    /** The phone number the code was sent to. */
    val phone: String? = null,
    /** The code the user is typing. */
    val code: String = "",
    /** A cleanup step did not complete. */
    val cleanupIncomplete: Boolean = false,
)
