package com.caldatia.app.domain.report

/**
 * Where the Medication Report page's own Back button should send the user.
 */
enum class ReportBack {
    /** The preview is visible — return to setup. */
    RETURN_TO_SETUP,

    /** No preview is visible — fall through to the regular back handling. */
    POP,
}
