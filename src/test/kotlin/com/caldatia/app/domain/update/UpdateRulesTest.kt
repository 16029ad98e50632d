/*
 * Checks the app update rules. `FlatJson` accepts only a flat object of strings and whole numbers.
 * `ReleaseUpdate.parse` needs every metadata field valid and a download URL on the official host's
 * update path. `AppUpdateChecker.check` first tests eligibility, then fetches and parses, then
 * compares versions, and finally applies a dismissal. Each failure maps to a distinct
 * `UpdateAssessment`.
 */
package com.caldatia.app.domain.update

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    private val host = ReleaseUpdate.OFFICIAL_HOST
    /**
     * An uppercase hash, so the test can show that parsing lowercases it.
     */
    private val sha = "A".repeat(64)
    /**
     * Builds metadata for version 43 on the official host; callers swap the code or URL, or append
     * fields.
     */
    private fun json(code: Int = 43, extra: String = "", url: String = "https://$host/updates/app-43.apk") =
        """{"latestVersionCode": $code, "latestVersionName": "1.4.0", "releaseNotes": " Fixes \n more ", "downloadUrl": "$url", "sha256": "$sha"$extra}"""

    @Test fun flatJsonReadsOnlyStringsAndWholeNumbersOnce() {
        assertEquals(
            mapOf("a" to JsonValue.Text("x\"y\u00e9"), "b" to JsonValue.Whole(0), "c" to JsonValue.Whole(120)),
            FlatJson.fields(""" { "a" : "x\"y\u00e9", "b": 0, "c": 120 } """),
        )
        assertEquals(emptyMap<String, JsonValue>(), FlatJson.fields("{}"))
        // Rejected: a duplicate key, a leading zero, negatives, fractions, booleans, null, arrays,
        // 2147483648 (one past Int.MAX_VALUE), trailing text, an unterminated string and an
        // unknown escape.
        listOf(
            """{"a": 1, "a": 2}""", """{"a": 012}""", """{"a": -1}""", """{"a": 1.5}""", """{"a": true}""",
            """{"a": null}""", """{"a": [1]}""", """{"a": 2147483648}""", """{"a": 1} x""", """{"a": "x""", """{"a": "\q"}""",
        ).forEach { assertNull(it, FlatJson.fields(it)) }
    }

    @Test fun metadataNeedsEveryFieldValidAndAnApprovedDownload() {
        val metadata = ReleaseUpdate.parse(json(extra = """, "minimumSupportedVersionCode": 40"""))!!
        assertEquals(43, metadata.latestVersionCode)
        // Notes are trimmed at both ends but keep inner newlines.
        assertEquals("Fixes \n more", metadata.releaseNotes)
        assertEquals(sha.lowercase(), metadata.sha256)
        assertEquals(40, metadata.minimumSupportedVersionCode)
        // Rejected: an unknown field, a minimum above the latest (50 > 43), a zero version code,
        // another host, plain http and a hash of the wrong length.
        listOf(
            json(extra = """, "extra": "x""""),
            json(extra = """, "minimumSupportedVersionCode": 50"""),
            json(code = 0),
            json(url = "https://elsewhere.example/updates/app-43.apk"),
            json(url = "http://$host/updates/app-43.apk"),
            json().replace(sha, "abc"),
        ).forEach { assertNull(it, ReleaseUpdate.parse(it)) }
        // An explicit default port 443 counts as the official host.
        assertTrue(ReleaseUpdate.isApprovedDownload("https://$host:443/updates/app-2.apk"))
        // Rejected: another port, an empty file name, dot segments, a query, user info and a path
        // outside /updates.
        listOf(
            "https://$host:8443/updates/app-2.apk", "https://$host/updates/.apk", "https://$host/updates/a/../b.apk",
            "https://$host/updates/app-2.apk?x=1", "https://user@$host/updates/app-2.apk", "https://$host/other/app-2.apk",
        ).forEach { assertFalse(it, ReleaseUpdate.isApprovedDownload(it)) }
        assertTrue(ReleaseUpdate.isMetadataEndpoint("https://$host/updates/android.json"))
        assertFalse(ReleaseUpdate.isMetadataEndpoint("https://$host/updates/app-2.apk"))
    }

    @Test fun assessmentOrdersEligibilityFetchVersionAndDismissal() {
        fun check(installed: Int, dismissed: Int? = null, id: String = "com.caldatia.app", debuggable: Boolean = false, fetch: () -> String = { json() }) =
            AppUpdateChecker.check(id, debuggable, installed, dismissed, fetch)
        // Installed 42 against latest 43 with no dismissal gives an update.
        assertEquals(43, (check(42) as UpdateAssessment.Available).notice.versionCode)
        // Dismissing exactly 43 hides it; an older dismissal of 42 does not.
        assertEquals(UpdateAssessment.Dismissed, check(42, dismissed = 43))
        assertEquals(UpdateAssessment.Available::class, check(42, dismissed = 42)::class)
        assertEquals(UpdateAssessment.Current, check(43))
        // An installed build newer than the published one is rejected.
        assertEquals(UpdateAssessment.OlderRejected, check(44))
        assertEquals(UpdateAssessment.Rejected, check(42) { "{}" })
        assertEquals(UpdateAssessment.Unavailable, check(42) { throw IOException("offline") })
        // Debuggable builds and other application ids stop before the fetch runs; the fetch lambda
        // would fail the test if called.
        assertEquals(UpdateAssessment.Ineligible, check(42, debuggable = true) { error("fetch must not run") })
        assertEquals(UpdateAssessment.Ineligible, check(42, id = "com.caldatia.app.remindertest") { error("fetch must not run") })
    }
}
