/*
 * Holds the route strings used as navigation destinations; most are fixed names, while a few
 * include a brace-wrapped argument placeholder that callers fill in.
 */
package com.caldatia.app.navigation

/**
 * Route names for the app's navigation destinations.
 */
object NisaMedRoute {
    const val Welcome = "welcome"
    const val Login = "login"
    const val SignUpOptions = "sign_up_options"
    const val ForgotPassword = "forgot_password"
    const val Success = "success"

    const val ProfileSetup = "profile_setup"
    const val NotificationPermission = "notification_permission"

    const val Dashboard = "dashboard"

    const val Medications = "medications"
    const val History = "history"
    const val RefillTracker = "refill_tracker"
    const val Notifications = "notifications"
    const val FamilyCare = "family_care"
    const val Settings = "settings"
    const val Profile = "profile"

    // Medication routes.
    const val AddMedication = "add_medication"
    /**
     * The {medicationId} segment is a navigation argument, so a concrete route replaces it, as in
     * medication_detail/42.
     */
    const val MedicationDetail = "medication_detail/{medicationId}"
    const val EditMedication = "edit_medication/{medicationId}"

    // Family care routes.
    const val FamilyProfiles = "family_profiles"
    const val VoiceReminders = "voice_reminders"
    const val AdherenceReport = "adherence_report"
    /**
     * Reports for one subject put the subject id in place of {subjectId}.
     */
    const val AdherenceReportSubject = "adherence_report_subject/{subjectId}"
    const val AdherenceSummary = "adherence_summary"

    const val Premium = "premium"
    const val HelpSupport = "help_support"
    const val TermsPrivacy = "terms_privacy"
    const val DeleteAccount = "delete_account"
    const val BootDiagnostics = "boot_diagnostics"
    const val NeedsAttention = "needs_attention"
    const val DoseDetail = "dose_detail/{occurrenceId}"
    const val AccountDeleted = "account_deleted"
    /**
     * Reuses the pattern from RefillSupplyRoutes, so the registered route, its builder and its
     * matchers all share one definition.
     */
    const val SupplyDetails = RefillSupplyRoutes.PATTERN
}
