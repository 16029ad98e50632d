/*
 * Groups latest-version fields, the download URL, a SHA-256 string and a nullable minimum
 * supported version code.
 */
package com.caldatia.app.domain.update

data class UpdateMetadata(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val sha256: String,
    val minimumSupportedVersionCode: Int?,
)
