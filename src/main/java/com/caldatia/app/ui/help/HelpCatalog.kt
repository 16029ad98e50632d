/*
 * Holds the app's help content as a fixed, in-memory catalog: one support address plus an ordered
 * list of categories, each pairing a heading with its articles. Everything is built from literals
 * when the object is first used, so no I/O, parsing or lookup happens afterwards and callers only
 * read the two properties. The wording is plain English written in code rather than Android string
 * resources, so changing or translating any text means editing this source. Because each category
 * already carries its own articles, a caller can render the whole help tree by iterating
 * categories and then each category's articles.
 */
package com.caldatia.app.ui.help

import com.caldatia.app.domain.support.SupportMail

/**
 * As a Kotlin object, HelpCatalog is one shared instance whose properties are initialized once, on
 * first access, under JVM class-initialization locking. Both values then stay the same for the
 * life of the process. Article bodies name screens, buttons and menu items such as Settings,
 * Today, Family Profiles and Refill Tracker, and nothing ties those names to the real UI. Renaming
 * or moving a control elsewhere therefore leaves this help text stale until it is edited here too.
 */
object HelpCatalog {
    /**
     * Read from SupportMail.ADDRESS once while HelpCatalog initializes, so help screens need only
     * this object for contact details. Its type is inferred from ADDRESS. Because this is a stored
     * val, it keeps whatever value ADDRESS held at that moment rather than reading it again on
     * each access.
     */
    val supportEmail = SupportMail.ADDRESS

    /**
     * Eight categories hold 31 articles in total, with 7, 4, 3, 3, 3, 5, 3 and 3 articles in
     * declaration order. listOf returns a read-only List, so callers cannot add or reorder
     * entries, and the order written here is the order they iterate. Each HelpArticle receives two
     * positional strings: a short title, then the longer text. Long texts are joined with + at
     * initialization, so a missing trailing space at a join runs two sentences together. Titles
     * are not checked for uniqueness, so a duplicate would simply appear twice.
     */
    val categories = listOf(
        HelpCategory(
            "Reminders & Notifications",
            listOf(
                HelpArticle(
                    "Reminder not appearing",
                    "Open Today and check Your next medication. A reminder is an Android notification for a scheduled dose. " +
                        "If notifications are off, or the phone is saving battery, the alert can be late or missing. NISA MED cannot turn those Android controls on for you."
                ),
                HelpArticle(
                    "Enabling notifications",
                    "Go to Settings, then Notifications. That opens the Android page for NISA MED. Allow notifications there. " +
                        "The app only shows where to change the permission."
                ),
                HelpArticle(
                    "Battery and background limits",
                    "Some phones delay alarms when battery saving or background limits are on. Use Settings, then Reminder alarms, " +
                        "to open the Android exact-alarm screen when this phone has one. NISA MED does not change those system settings itself."
                ),
                HelpArticle(
                    "Snooze 10 minutes",
                    "On the dose screen, Snooze 10 min is available only while that dose can still be snoozed. " +
                        "Snooze keeps the dose open and schedules another alert. It is not the same as Taken or Skip."
                ),
                HelpArticle(
                    "Taken and Skip",
                    "Taken and Skip are recorded from the dose screen. Swiping the Android notification away does not mark the dose taken, skipped, or snoozed."
                ),
                HelpArticle(
                    "Missed doses and Needs Attention",
                    "Needs Attention appears on Today when a dose still needs a response. Open it to review that dose. " +
                        "History keeps taken, skipped, snoozed, and missed doses saved on this device."
                ),
                HelpArticle(
                    "After the phone restarts",
                    "NISA MED asks Android to restore scheduled reminders after a restart, unlock, time change, or app update. " +
                        "A locked phone can wait until the phone is unlocked. Delivery still depends on notifications, alarms, and battery settings."
                )
            )
        ),
        HelpCategory(
            "Medications",
            listOf(
                HelpArticle("Add a medication", "Use Add Medication Reminder on Today or on Medications. The new medication is saved for the current profile on this device."),
                HelpArticle("Edit a schedule", "Open Medications, tap the medication, then Edit. You can change the saved schedule and save it again. Pausing a medication is not available."),
                HelpArticle("More than one time a day", "While adding or editing a medication, add each reminder time you need. Each time is its own reminder for that medication."),
                HelpArticle("Delete a medication", "Open the medication and choose Delete medication. Future reminders for it stop. This does not delete your NISA MED account.")
            )
        ),
        HelpCategory(
            "Family Care",
            listOf(
                HelpArticle("Add a family member", "Open Family Profiles from the menu, or Family Care on Today. Add Family Member asks for a name and an optional relationship. Members belong to this account on this device."),
                HelpArticle("Switch the current profile", "On Family Profiles, the person marked Current profile is the one shown in the menu and on Today. Choose Show on Today for someone else. That does not move medications to a different account."),
                HelpArticle("Medications for a family member", "Switch to that person first, then add or open medications. Each medication stays with the profile it was saved for.")
            )
        ),
        HelpCategory(
            "Refill Tracker",
            listOf(
                HelpArticle("Current supply", "Refill Tracker on Today lists supply saved for the current profile. Low supply is shown when the saved quantity is low."),
                HelpArticle("Update quantity", "Open Refill Tracker and use Update quantity on a medication, then Save. The new quantity is stored on this device."),
                HelpArticle("Low-supply reminders", "A low-supply label means the saved count is low. It is not a separate prescription refill order, and it does not contact a pharmacy.")
            )
        ),
        HelpCategory(
            "Voice Reminders",
            listOf(
                HelpArticle("Turn voice on or off", "Open Voice Reminders from Today. The switch applies to this account. It does not change notification permission."),
                HelpArticle("What is spoken", "The spoken line is general: it is time for your medication. The voice reminder does not speak the medicine name or dose."),
                HelpArticle("Volume and spoken audio", "Sound uses this phone's media volume and its text-to-speech voice. If the phone is silent, or no voice is installed, you may see the notification without hearing speech.")
            )
        ),
        HelpCategory(
            "Adherence & Reports",
            listOf(
                HelpArticle("History", "History, in the bottom bar, lists doses saved on this device. You can filter by status. It is the dose record, not the report."),
                HelpArticle("Adherence Summary", "The Adherence Summary card on Today shows this week's progress for the current profile, including the percentage when doses have been completed."),
                HelpArticle("Detailed reports", "Tap the Adherence Summary card on Today to open the adherence report for the current profile. In Family Care, each person under Past people has Adherence report."),
                HelpArticle("PDF export and share", "On the adherence report, Save PDF stores a file you choose, and Share sends that report. Share only the file you mean to send."),
                HelpArticle("Correct a dose status", "From History, open a dose that can still be corrected and update its status. A correction does not create a second medication.")
            )
        ),
        HelpCategory(
            "Account & Security",
            listOf(
                HelpArticle("Sign-in trouble", "Use the same Google account, or the same email and password, you used before. Password reset is on the Log in screen."),
                HelpArticle(
                    "Logout and Delete Account",
                    "Logout is only in the menu. It signs out and leaves medications on this device for that account. Delete Account, in Settings, is the permanent removal and asks you to confirm the same sign-in method first."
                ),
                HelpArticle(
                    "Where medication data lives",
                    "Medication names, schedules, history, supply, and family profiles are stored on this device for the signed-in account. " +
                        "They are not synced to another phone by this app. Signing in on a new phone does not bring that history across."
                )
            )
        ),
        HelpCategory(
            "Early Access",
            listOf(
                HelpArticle(
                    "Free Early Access",
                    "Enjoy all available NISA MED features for free during Early Access. That includes medications, reminder times, standard notifications, generic voice reminders, family profiles, taken and skipped tracking, refill tracking, adherence reports, and PDF export. This version does not start a trial, take a payment, or require a subscription."
                ),
                HelpArticle(
                    "Subscriptions, cancellation, and refunds",
                    "There is no in-app purchase to manage, cancel, or refund from NISA MED. Future paid plans, if they are offered, will be introduced separately with advance notice."
                ),
                HelpArticle(
                    "Restore purchase",
                    "This version has no restore-purchase action because no purchase is completed in the app."
                )
            )
        )
    )
}
