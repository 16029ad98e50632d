package com.caldatia.app.domain.report

import java.io.File

/**
 * The on-demand PDF report files kept in the app cache.
 *
 * This object is pure `java.io.File` work and is independent of the Android SDK.
 */
object ReportFiles {

    /** The subdirectory under `cacheDir` holding report files. */
    const val DIRECTORY = "adherence-reports"

    /** The `content://` authority that serves these files. */
    fun authorityFor(applicationId: String): String = "$applicationId.reportprovider"

    /** The report-files directory under [cacheDir], created if absent. */
    fun directory(cacheDir: File): File = File(cacheDir, DIRECTORY).apply { mkdirs() }

    /** A per-owner folder under the shared cache folder, created if absent. */
    fun ownerDirectory(
        cacheDir: File,
        ownerUid: String,
    ): File = File(directory(cacheDir), ownerFolderName(ownerUid)).apply { mkdirs() }

    /** A filesystem-safe account folder name: only the letters and digits of [ownerUid],
     *  or `account` when none are left. */
    fun ownerFolderName(ownerUid: String): String =
        ownerUid.filter(Char::isLetterOrDigit).ifBlank { "account" }

    /** Wipe every cached report, for all accounts. */
    fun deleteAll(cacheDir: File) {
        // Removes the root folder itself, with every account folder and any legacy root-level
        // file. A missing folder means nothing to do.
        File(cacheDir, DIRECTORY).deleteRecursively()
    }

    /** Wipe the reports owned by one account. */
    fun deleteOwner(
        cacheDir: File,
        ownerUid: String,
    ) {
        // The uid goes through ownerFolderName, so uids that differ only in non-alphanumeric
        // characters share this folder and are wiped together.
        File(directory(cacheDir), ownerFolderName(ownerUid)).deleteRecursively()
    }

    /** Remove legacy root-level reports that do not belong to any account folder. */
    fun deleteLegacyUnowned(cacheDir: File) {
        // listFiles gives null for a missing folder, and orEmpty turns that into a no-op. Only
        // plain files are removed, so account folders stay.
        File(cacheDir, DIRECTORY).listFiles()
            .orEmpty()
            .filter(File::isFile)
            .forEach(File::delete)
    }

    /** Wipe one account's report cache plus any unowned root-level files. */
    fun deleteAccountCache(
        cacheDir: File,
        ownerUid: String,
    ) {
        deleteOwner(cacheDir, ownerUid)
        deleteLegacyUnowned(cacheDir)
    }

    /**
     * The next report file to write for [ownerUid] under [cacheDir]. It belongs to that
     * account's folder and is named by timestamp.
     */
    fun newFile(
        cacheDir: File,
        ownerUid: String,
        nowEpochMillis: Long,
    ): File {
        // Creates both the root and the account folder, so the returned file's parent always
        // exists.
        val dir = ownerDirectory(cacheDir, ownerUid)
        // Drop the account's earlier files first so the folder never grows.
        dir.listFiles().orEmpty().filter(File::isFile).forEach { it.delete() }
        return File(dir, "NISA-MED-Adherence-Report-$nowEpochMillis.pdf")
    }

    /** The MIME type every report is shared as. */
    const val MIME = "application/pdf"
}
