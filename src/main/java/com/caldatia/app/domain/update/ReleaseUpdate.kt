/*
 * Decides, with no I/O, whether a fetched update manifest should be offered, and validates the
 * manifest and every URL it carries. assess is the entry point. It checks build eligibility first,
 * then the fetch outcome, then parses the JSON through parse, and finally compares version codes.
 * parse layers a fixed field whitelist and format checks on top of FlatJson. approvedHttps backs
 * both the metadata-endpoint check and the download check, and it pins the scheme, host, port and
 * path shape.
 */
package com.caldatia.app.domain.update

import com.caldatia.app.domain.qa.QaInstall
import java.net.URI
import java.util.Locale

/** Pure official-release update rules, including metadata/download URL checks. */
object ReleaseUpdate {
    const val OFFICIAL_HOST = "vendor.example"
    const val METADATA_URL = "https://vendor.example/updates/android.json"
    const val MAX_RELEASE_NOTES = 400

    fun eligible(applicationId: String, debuggable: Boolean): Boolean =
        applicationId == QaInstall.PRODUCTION_APPLICATION_ID && !debuggable

    /**
     * The checks run in a fixed order, so an ineligible build reports Ineligible even when the
     * fetch failed. Worked with installed 10: latest 9 gives OlderRejected and latest 10 gives
     * Current. Latest 12 with dismissed 12 or higher gives Dismissed, while latest 12 with
     * dismissed 11 or null gives Available.
     */
    fun assess(
        applicationId: String,
        debuggable: Boolean,
        installedVersionCode: Int,
        dismissedVersionCode: Int?,
        json: String?,
        fetchFailed: Boolean
    ): UpdateAssessment {
        if (!eligible(applicationId, debuggable)) return UpdateAssessment.Ineligible
        if (fetchFailed || json == null) return UpdateAssessment.Unavailable
        val metadata = parse(json) ?: return UpdateAssessment.Rejected
        return when {
            metadata.latestVersionCode < installedVersionCode -> UpdateAssessment.OlderRejected
            metadata.latestVersionCode == installedVersionCode -> UpdateAssessment.Current
            dismissedVersionCode != null && dismissedVersionCode >= metadata.latestVersionCode -> UpdateAssessment.Dismissed
            else -> UpdateAssessment.Available(AppUpdateNotice(metadata.latestVersionCode, metadata.latestVersionName, metadata.releaseNotes, metadata.downloadUrl))
        }
    }

    /**
     * One unknown field, missing required field, wrong value type or failed format check nulls the
     * whole manifest. minimumSupportedVersionCode is optional, but when present it must be a whole
     * number from 1 to 1,000,000 and no greater than latestVersionCode.
     */
    fun parse(json: String): UpdateMetadata? {
        val fields = FlatJson.fields(json) ?: return null
        val allowedFields = setOf("latestVersionCode", "latestVersionName", "releaseNotes", "downloadUrl", "sha256", "minimumSupportedVersionCode")
        if (fields.keys.any { it !in allowedFields }) return null
        val latest = fields["latestVersionCode"] as? JsonValue.Whole ?: return null
        val name = fields["latestVersionName"] as? JsonValue.Text ?: return null
        val notes = fields["releaseNotes"] as? JsonValue.Text ?: return null
        val downloadUrl = fields["downloadUrl"] as? JsonValue.Text ?: return null
        val checksum = fields["sha256"] as? JsonValue.Text ?: return null
        val minimumValue = fields["minimumSupportedVersionCode"]
        if (minimumValue != null && minimumValue !is JsonValue.Whole) return null
        val minimum = (minimumValue as? JsonValue.Whole)?.value
        if (!validVersionCode(latest.value) || (minimum != null && (!validVersionCode(minimum) || minimum > latest.value)) ||
            !validVersionName(name.value) || !validNotes(notes.value) || !isApprovedDownload(downloadUrl.value) || !validChecksum(checksum.value)) return null
        // The notes are stored trimmed and the checksum lowercased, so later comparisons see a
        // canonical form.
        return UpdateMetadata(latest.value, name.value, notes.value.trim(), downloadUrl.value, checksum.value.lowercase(Locale.ROOT), minimum)
    }

    fun isMetadataEndpoint(url: String): Boolean = approvedHttps(url, apk = false)
    fun isApprovedDownload(url: String): Boolean = approvedHttps(url, apk = true)

    /**
     * Only exact, unescaped URLs pass. Whitespace anywhere, a percent sign, "..", "//", a query, a
     * fragment or user info all fail. The authority must be the bare host or the host with an
     * explicit :443, and it is compared case-sensitively.
     */
    private fun approvedHttps(url: String, apk: Boolean): Boolean {
        if (url != url.trim() || url.any { it.isWhitespace() || it.code < 0x20 }) return false
        val uri = try { URI(url) } catch (e: Exception) { return false }
        if (uri.scheme != "https") return false
        if (uri.rawAuthority != OFFICIAL_HOST && uri.rawAuthority != "$OFFICIAL_HOST:443") return false
        if (uri.host != OFFICIAL_HOST || uri.userInfo != null || uri.rawQuery != null || uri.fragment != null) return false
        val path = uri.rawPath ?: return false
        if (path.contains("..") || path.contains("//") || path.contains("%")) return false
        // The metadata endpoint must use this one exact path.
        if (!apk) return path == "/updates/android.json"
        if (!path.startsWith("/updates/")) return false
        val fileName = path.removePrefix("/updates/")
        // For example, "/updates/app-2.apk" passes. The 5 to 80 character limit includes ".apk",
        // so at least one character must precede the extension, and nested directories are
        // refused.
        return fileName.isNotEmpty() && !fileName.contains('/') && fileName.endsWith(".apk") &&
            fileName.matches(Regex("[A-Za-z0-9._-]{5,80}"))
    }

    private fun validVersionName(value: String) = value.matches(Regex("[A-Za-z0-9._-]{1,32}"))
    /**
     * The length limit applies after trimming, and tabs and carriage returns are refused along
     * with the other control characters.
     */
    private fun validNotes(value: String): Boolean {
        val trimmed = value.trim()
        // Control characters other than newline are rejected.
        return trimmed.isNotEmpty() && trimmed.length <= MAX_RELEASE_NOTES && !trimmed.any { it < ' ' && it != '\n' }
    }
    private fun validChecksum(value: String) = value.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * This range is shared by latestVersionCode and minimumSupportedVersionCode, so zero is
     * rejected.
     */
    private fun validVersionCode(value: Int) = value in 1..1_000_000
}
