package com.caldatia.app.domain.update

import java.io.IOException

/** Owns one attempt's fetch-failure policy while keeping evaluation pure. */
object AppUpdateChecker {
    fun check(
        applicationId: String,
        debuggable: Boolean,
        installedVersionCode: Int,
        dismissedVersionCode: Int?,
        fetch: () -> String
    ): UpdateAssessment {
        // Checked before fetching, so ineligible builds never invoke fetch.
        if (!ReleaseUpdate.eligible(applicationId, debuggable)) return UpdateAssessment.Ineligible
        /*
         * Only IOExceptions count as fetch failures; any other exception
         * propagates to the caller.
         */
        val payload = try {
            fetch()
        } catch (e: IOException) {
            // A failed fetch still goes through assess, which maps it to Unavailable.
            return ReleaseUpdate.assess(
                applicationId,
                debuggable,
                installedVersionCode,
                dismissedVersionCode,
                null,
                fetchFailed = true
            )
        }
        // Malformed or disallowed payloads come back from assess as Rejected.
        return ReleaseUpdate.assess(
            applicationId, debuggable, installedVersionCode, dismissedVersionCode, payload, fetchFailed = false
        )
    }
}
