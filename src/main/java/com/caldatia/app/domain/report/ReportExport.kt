package com.caldatia.app.domain.report

/**
 * Export / save / lifetime rules for the Medication Report page, kept free of platform code.
 */
object ReportExport {

    /** The handling of a returned save [destination]. */
    fun classifySave(destination: String?): SaveClassification = when {
        // A null destination means no save location came back, which counts as a cancel rather
        // than a rejection.
        destination == null -> SaveClassification.CANCELLED
        // A raw file URI is rejected rather than written to.
        destination.startsWith("file:") -> SaveClassification.REJECTED
        // Only content: destinations are written. Any other scheme, or a string with no scheme,
        // falls to REJECTED. The prefix check is case-sensitive, so an uppercase scheme is also
        // rejected.
        destination.startsWith("content:") -> SaveClassification.WRITE
        else -> SaveClassification.REJECTED
    }

    /**
     * Whether [uri] is a safe `content://` destination. A `file:` URI is never safe.
     */
    fun contentUriIsSafe(uri: String): Boolean = uri.startsWith("content://") && !uri.startsWith("file:")

    /**
     * What the report page's back gesture does. While a preview is visible back returns to the
     * setup state; with no preview it falls through to the regular back handling.
     */
    fun back(previewVisible: Boolean): ReportBack =
        if (previewVisible) ReportBack.RETURN_TO_SETUP else ReportBack.POP

    /**
     * Whether a built report must be discarded because the signed-in user changed.
     * [boundUserId] is the user the built report was bound to; [currentUserId] is the user now
     * signed in (or null once signed out).
     */
    fun shouldDiscard(boundUserId: String?, currentUserId: String?): Boolean =
        boundUserId != null && boundUserId != currentUserId

    /**
     * Whether the built report may be written to a PDF — only a ready report with history rows.
     */
    fun canWritePdf(build: ReportBuild): Boolean = build is ReportBuild.Ready && build.report.rows.isNotEmpty()
}
