/*
 * Stores and edits the signed-in user's profile, keyed by the user id from the auth gateway, with
 * account records in the session store and photo files under filesDir/profile_photos. Each
 * operation looks up that id first: reads, photo removal, simple mode and onboarding steps quietly
 * do nothing when signed out, while imports and saves throw. Onboarding moves from NOTIFICATIONS
 * to SUCCESS to COMPLETE, and COMPLETE is never undone.
 */
package com.caldatia.app.data.repository

import android.content.Context
import android.net.Uri
import com.caldatia.app.data.auth.FirebaseAuthGateway
import com.caldatia.app.data.session.ProfileSessionStore
import com.caldatia.app.domain.account.AccountProfilePhoto
import com.caldatia.app.domain.repository.ProfileRepository
import com.caldatia.app.domain.session.LocalAccount
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.session.ProfileDraft
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DefaultProfileRepository(
    private val context: Context,
    private val gateway: FirebaseAuthGateway,
    private val sessionStore: ProfileSessionStore,
) : ProfileRepository {
    override suspend fun currentAccount(): LocalAccount? {
        val uid = gateway.currentUser()?.uid ?: return null
        return sessionStore.account(uid)
    }

    // Copies the picked photo into private app storage, named after the user id.
    override suspend fun importPhoto(uri: Uri): String = withContext(Dispatchers.IO) {
        val uid = gateway.currentUser()?.uid ?: throw IllegalStateException("Not signed in")
        val directory = File(context.filesDir, "profile_photos").apply { mkdirs() }
        // Keeps only letters and digits of the uid, so "ab-12_c" becomes "ab12c.jpg"; re-importing
        // overwrites the same file.
        val target = File(directory, "${uid.filter { it.isLetterOrDigit() }}.jpg")
        // openInputStream can return null, which the elvis turns into an error. The path is
        // returned without being recorded on the account.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("Could not read photo")
        target.absolutePath
    }

    // Writes the cropped photo to a staging file first, then copies it over the
    // stable per-user filename and records that path on the account.
    override suspend fun saveCroppedPhoto(jpeg: ByteArray): String = withContext(Dispatchers.IO) {
        val uid = gateway.currentUser()?.uid ?: throw IllegalStateException("Not signed in")
        // Accepts 1 to 2,000,000 bytes: an empty array or 2,000,001 bytes is rejected before
        // anything touches disk.
        if (jpeg.isEmpty() || jpeg.size > 2_000_000) {
            throw IllegalStateException("Couldn't use that photo. Try another.")
        }
        val directory = File(context.filesDir, "profile_photos").apply { mkdirs() }
        val staging = File(directory, "tmp").apply { mkdirs() }
        // Clears leftovers from earlier attempts so the staging folder holds only this write.
        staging.listFiles()?.forEach { it.delete() }
        val temp = File(staging, AccountProfilePhoto.fileName(uid))
        temp.writeBytes(jpeg)
        val target = File(directory, AccountProfilePhoto.fileName(uid))
        temp.copyTo(target, overwrite = true)
        temp.delete()
        // Checks the copy really produced a non-empty file before the account points at it.
        if (!target.isFile || target.length() == 0L) {
            throw IllegalStateException("Couldn't use that photo. Try another.")
        }
        // A null result from update is treated as having no account for this uid.
        sessionStore.update(uid) { it.copy(photoPath = target.absolutePath) }
            ?: throw IllegalStateException("Not signed in")
        target.absolutePath
    }

    override suspend fun removePhoto() {
        val uid = gateway.currentUser()?.uid ?: return
        // File deletion runs on the IO dispatcher; delete results are not checked, so a missing
        // file is fine.
        withContext(Dispatchers.IO) {
            val directory = File(context.filesDir, "profile_photos")
            File(directory, AccountProfilePhoto.fileName(uid)).delete()
            File(directory, "tmp").listFiles()?.forEach { it.delete() }
        }
        sessionStore.update(uid) { it.copy(photoPath = null) }
    }

    override suspend fun saveProfile(draft: ProfileDraft) {
        val uid = gateway.currentUser()?.uid ?: throw IllegalStateException("Not signed in")
        // The name is trimmed, so "  Ana " is saved as "Ana"; a null from update means no account.
        sessionStore.update(uid) { account ->
            account.copy(
                preferredName = draft.preferredName.trim(),
                subject = draft.subject,
                gender = draft.gender,
                simpleMode = draft.simpleMode,
                photoPath = draft.photoPath,
                // A finished onboarding stays finished; otherwise continue with notifications.
                checkpoint = if (account.checkpoint == OnboardingCheckpoint.COMPLETE) {
                    OnboardingCheckpoint.COMPLETE
                } else {
                    OnboardingCheckpoint.NOTIFICATIONS
                },
            )
        } ?: throw IllegalStateException("Not signed in")
    }

    override suspend fun setSimpleMode(enabled: Boolean) {
        val uid = gateway.currentUser()?.uid ?: return
        sessionStore.update(uid) { it.copy(simpleMode = enabled) }
    }

    override suspend fun acknowledgeNotifications() {
        advance(OnboardingCheckpoint.SUCCESS)
    }

    override suspend fun completeOnboarding() {
        advance(OnboardingCheckpoint.COMPLETE)
    }

    /**
     * Keeps a finished account at COMPLETE: calling acknowledgeNotifications after completion
     * leaves it unchanged. The update result is ignored, so a missing account is silently skipped.
     */
    private suspend fun advance(next: OnboardingCheckpoint) {
        val uid = gateway.currentUser()?.uid ?: return
        sessionStore.update(uid) { account ->
            if (account.checkpoint == OnboardingCheckpoint.COMPLETE && next != OnboardingCheckpoint.COMPLETE) {
                account
            } else {
                account.copy(checkpoint = next)
            }
        }
    }
}
