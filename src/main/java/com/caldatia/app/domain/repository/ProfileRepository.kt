/*
 * Declares the profile operations available to callers: account lookup, photo import, crop and
 * removal, and profile and settings writes, all as suspend calls.
 */
package com.caldatia.app.domain.repository

import android.net.Uri

import com.caldatia.app.domain.session.LocalAccount
import com.caldatia.app.domain.session.ProfileDraft

interface ProfileRepository {
    suspend fun currentAccount(): LocalAccount?
    suspend fun importPhoto(uri: Uri): String?
    suspend fun saveCroppedPhoto(jpeg: ByteArray): String?
    suspend fun removePhoto()
    suspend fun saveProfile(draft: ProfileDraft)
    suspend fun completeOnboarding()
    suspend fun setSimpleMode(enabled: Boolean)
    suspend fun acknowledgeNotifications()
}
