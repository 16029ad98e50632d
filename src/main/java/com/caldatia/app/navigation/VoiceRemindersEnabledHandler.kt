/*
 * Exposes the voice reminders view model's setEnabled as a Boolean callback, forwarding the flag
 * unchanged.
 */
package com.caldatia.app.navigation

import com.caldatia.app.ui.reminder.VoiceRemindersViewModel

internal class VoiceRemindersEnabledHandler(
    private val viewModel: VoiceRemindersViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setEnabled(enabled)
}
