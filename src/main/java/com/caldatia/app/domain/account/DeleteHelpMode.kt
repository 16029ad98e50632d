/*
 * Help-screen variants that DeleteAccountFlow.helpMode picks from the deletion reason.
 */
package com.caldatia.app.domain.account

enum class DeleteHelpMode { Reminders, Privacy, Thanks, Default }
