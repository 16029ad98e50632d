/*
 * Reasons a user can give for deleting the account. Each carries the full sentence shown as its
 * title.
 */
package com.caldatia.app.domain.account

enum class DeleteReason(val title: String) {
    NoLongerNeeded("I no longer need Dosewell"),
    RemindersNotWorking("My reminders are not working as expected"),
    DifficultToUse("I find the app difficult to use"),
    PrivacyConcerns("I have privacy concerns"),
    MissingFeatures("I'm missing features I need"),
    SwitchingApps("I'm switching to another app"),
    Other("Other"),
}
