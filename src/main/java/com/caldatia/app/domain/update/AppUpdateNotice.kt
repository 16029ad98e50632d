/*
 * Holds the version code, version name, release notes and download URL of an update offered to the
 * user.
 */
package com.caldatia.app.domain.update

data class AppUpdateNotice(val versionCode: Int, val versionName: String, val releaseNotes: String, val downloadUrl: String)
