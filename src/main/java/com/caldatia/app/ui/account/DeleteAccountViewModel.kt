package com.caldatia.app.ui.account

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.account.DeleteAccountFlow
import com.caldatia.app.domain.account.DeleteReason
import com.caldatia.app.domain.account.DeleteStep
import com.caldatia.app.domain.account.DeletionAuthResult
import com.caldatia.app.domain.account.ReauthProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the delete-account flow: feedback → confirm → delete → (re-auth) →
 * result.
 *
 * Two re-auth paths, chosen from the signed-in account's provider:
 *  - Phone / OTP: [sendCode] then [confirmCode].
 *  - Google: [confirmWithGoogle], which re-authenticates and only deletes if
 *    the same Google account confirms.
 * In both re-auth paths the account is still intact if the attempt fails or is
 * cancelled. A failure during the deletion step is reported plainly and nothing
 * is shown as complete until deletion really succeeds.
 */
class DeleteAccountViewModel(
    private val application: NisaMedApplication,
) : ViewModel() {

    private val _state = MutableStateFlow(DeleteAccountUiState())
    val state: StateFlow<DeleteAccountUiState> = _state.asStateFlow()

    fun select(reason: DeleteReason) {
        // A new reason clears any error left from an earlier attempt.
        _state.update { it.copy(reason = reason, message = null) }
    }

    fun updateOther(text: String) {
        _state.update { it.copy(otherText = text) }
    }

    fun updateCode(text: String) {
        // Keeps digits only, at most 6. For example, "12-34 5678" becomes "123456".
        _state.update { it.copy(code = text.filter(Char::isDigit).take(6)) }
    }

    /** Advance one step, refusing on the step guards in [DeleteAccountFlow]. */
    fun continueForward() {
        val current = _state.value
        // A null result means a step guard refused, so the state is left exactly as it was.
        val next = DeleteAccountFlow.forward(current.step, current.reason) ?: return
        // Success is never set from here; the success screen follows only from onDeleted, once
        // deletion has really finished.
        if (next != DeleteStep.Success) {
            _state.update { it.copy(step = next, message = null, reauthVisible = false, reauthProvider = null) }
        }
    }

    /** Step back one screen. Returns false when already at the first step (exit). */
    fun back(): Boolean {
        val previous = DeleteAccountFlow.back(_state.value.step) ?: return false
        // Leaving a step drops any open re-auth panel and the sent-code flag, so returning starts
        // re-auth afresh.
        _state.update {
            it.copy(step = previous, message = null, reauthVisible = false, reauthProvider = null, codeSent = false)
        }
        return true
    }

    /** Close the re-auth panel and clear the entered code. */
    fun dismissReauth() {
        // Also clears the entered code, so a later re-auth never reuses it.
        _state.update {
            it.copy(reauthVisible = false, reauthProvider = null, codeSent = false, code = "", message = null)
        }
    }

    /** Final delete click. Some accounts need re-auth before deletion. */
    fun delete(activity: Activity, onDeleted: () -> Unit) {
        viewModelScope.launch {
            // Loading is set before the call and cleared by apply on every result except Deleted.
            _state.update { it.copy(busy = true, message = null) }
            val result = application.accountErasure.deleteNow()
            apply(result, onDeleted)
        }
    }

    /** Phone re-auth: start SMS verification for the account's phone number. */
    fun sendCode(activity: Activity, onDeleted: () -> Unit) {
        // Ignored while the Google re-auth panel is active, so a phone code is never requested on
        // the Google path.
        if (_state.value.reauthProvider == ReauthProvider.Google) return
        val phone = application.accountErasure.phoneNumber()
        if (phone.isNullOrBlank()) {
            // No phone number on the account, so there is nothing to send a code to.
            _state.update {
                it.copy(
                    message = "This account has no phone number to confirm. Sign in again, then try deleting the account.",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null, phone = phone) }
            val result = application.accountErasure.requestPhoneCode(activity, phone)
            // On this path NeedsRecentLogin means the SMS step started, so the panel opens
            // straight into code entry with codeSent set. Any other result is handled like a
            // delete attempt.
            if (result is DeletionAuthResult.NeedsRecentLogin) {
                _state.update {
                    it.copy(
                        busy = false,
                        reauthVisible = true,
                        reauthProvider = ReauthProvider.Phone,
                        phone = phone,
                        codeSent = true,
                    )
                }
            } else {
                apply(result, onDeleted)
            }
        }
    }

    /**
     * Google re-auth: re-authenticate + delete in one step. The account must
     * still be intact on any negative result.
     */
    fun confirmWithGoogle(activity: Activity, onDeleted: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            val result = application.accountErasure.reauthenticateWithGoogleAndDelete(activity)
            // The Google path reports cancel, failure and wrong account with its own messages,
            // each saying the account is intact. Other results fall through to apply.
            when {
                result == DeletionAuthResult.Cancelled -> _state.update {
                    it.copy(
                        busy = false,
                        message = "Google confirmation was cancelled. Your account was not deleted.",
                    )
                }
                result == DeletionAuthResult.Failed -> _state.update {
                    it.copy(
                        busy = false,
                        message = "Couldn't confirm your Google account. Your account was not deleted. Try again.",
                    )
                }
                result == DeletionAuthResult.WrongAccount -> _state.update {
                    it.copy(
                        busy = false,
                        message = "That Google account doesn't match this NISA MED account. Your account was not deleted.",
                    )
                }
                else -> apply(result, onDeleted)
            }
        }
    }

    /** Confirm the OTP and complete deletion. */
    fun confirmCode(onDeleted: () -> Unit) {
        val code = _state.value.code
        // Only a full code is sent. updateCode caps input at 6 digits, so exactly 6 digits pass
        // this check.
        if (code.length < 6) {
            _state.update { it.copy(message = "Enter the 6-digit code.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            val result = application.accountErasure.completeAfterReauth(code)
            apply(result, onDeleted)
        }
    }

    /** Finish removing local data only — the server account is already deleted. */
    fun retryCleanup(onDeleted: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, message = null) }
            // Only local data is retried. A false result keeps cleanupIncomplete set so the retry
            // stays available.
            if (application.accountErasure.retryLocalCleanup()) {
                onDeleted()
            } else {
                _state.update {
                    it.copy(
                        busy = false,
                        message = "Your account was deleted, but this device still needs to finish removing local data. Try again.",
                        cleanupIncomplete = true,
                    )
                }
            }
        }
    }

    private fun apply(result: DeletionAuthResult, onDeleted: () -> Unit) {
        when (result) {
            // State is left untouched here; onDeleted takes over from this point.
            DeletionAuthResult.Deleted -> onDeleted()
            is DeletionAuthResult.NeedsRecentLogin -> when (result.provider) {
                ReauthProvider.Phone -> _state.update {
                    it.copy(busy = false, message = null, reauthVisible = true,
                        reauthProvider = ReauthProvider.Phone, phone = result.phoneNumber)
                }
                ReauthProvider.Google -> _state.update {
                    it.copy(busy = false, message = null, reauthVisible = true,
                        reauthProvider = ReauthProvider.Google, phone = null)
                }
                // This provider cannot be re-authenticated here, so the panel is closed and the
                // account stays as it is.
                ReauthProvider.Unsupported -> _state.update {
                    it.copy(
                        busy = false,
                        message = "This sign-in method can't be confirmed from this screen yet. Your account was not deleted.",
                        reauthVisible = false, reauthProvider = null,
                    )
                }
            }
            DeletionAuthResult.WrongAccount -> _state.update {
                it.copy(
                    busy = false,
                    message = "That Google account doesn't match this NISA MED account. Your account was not deleted.",
                )
            }
            // A cancel elsewhere only clears loading and shows no message.
            DeletionAuthResult.Cancelled -> _state.update { it.copy(busy = false) }
            // The server account is already gone. cleanupIncomplete lets the screen offer
            // retryCleanup instead of deleting again.
            DeletionAuthResult.CleanupIncomplete -> _state.update {
                it.copy(
                    busy = false,
                    message = "Your account was deleted, but this device still needs to finish removing local data. Try again.",
                    cleanupIncomplete = true,
                )
            }
            DeletionAuthResult.Failed -> _state.update {
                it.copy(
                    busy = false,
                    message = "Unable to delete your account right now. Check your internet connection and try again.",
                )
            }
        }
    }

    class Factory(private val application: NisaMedApplication) : ViewModelProvider.Factory {
        /**
         * Always builds DeleteAccountViewModel whatever modelClass asks for, so this factory is
         * used only for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DeleteAccountViewModel(application) as T
    }
}
