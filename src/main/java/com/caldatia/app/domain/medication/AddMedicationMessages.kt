/*
 * Holds the user-facing text for the add-medication flow: validation prompts for the name, times,
 * days, dates and end settings; notices when dates or the end date are dropped; and outcomes of
 * saving and reminder scheduling. The strings are compile-time constants, and forSaveFailure maps
 * a save error to one of them.
 */
package com.caldatia.app.domain.medication

object AddMedicationMessages {
    const val NAME = "Enter a medication name."
    const val TIME = "Add a reminder time."
    const val DUPLICATE_TIME = "That time is already added."
    const val WEEKDAY = "Choose at least one day."
    const val INTERVAL = "Enter how many days between reminders. Use 1 or more."
    const val DATES = "Choose at least one date."
    const val PAST_DATE = "Choose today or a future date."
    const val DATE_BEFORE_START = "Choose a date on or after the start date."
    const val DATE_AFTER_END = "That date is after this schedule ends."
    const val END_DATE = "Choose an end date."
    const val END_BEFORE_START = "Choose an end date on or after the start date."
    const val AFTER_DAYS = "Enter how many days this schedule lasts. Use 1 or more."
    const val DATES_REMOVED = "Dates outside this schedule were removed."
    const val END_CLEARED = "The end date was cleared. Choose an end date on or after the start date."
    const val SIGN_IN = "Sign in again before saving a medication."
    const val ALREADY_SAVED = "This medication was already saved."
    const val SAVE_FAILED = "Could not save medication. Try again."
    const val PASSED = "Those reminder times have already passed. Choose a later time or another date."
    const val ARM_FAILED = "Medication was saved, but the reminder could not be scheduled."
    const val SUPPLY_QUANTITY = "Enter the current supply as a number that is zero or more."
    const val SUPPLY_AMOUNT = "Enter the amount used per dose as a number greater than zero."
    const val SUPPLY_THRESHOLD = "Enter the low-supply alert as a number that is zero or more."

    /**
     * Matches the exact message text "No future occurrence" and returns PASSED for it. Any other
     * message, including a null one, gives the generic SAVE_FAILED.
     */
    fun forSaveFailure(error: Throwable): String =
        if (error.message == "No future occurrence") PASSED else SAVE_FAILED
}
