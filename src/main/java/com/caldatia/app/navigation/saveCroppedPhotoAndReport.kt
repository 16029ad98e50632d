/*
 * Saves the cropped JPEG bytes as the profile photo and mirrors the result into Compose state. On
 * success the message is cleared and the revision counter goes up by one; on failure a message
 * asks for a different photo and the revision is unchanged.
 */
package com.caldatia.app.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caldatia.app.NisaMedApplication

internal suspend fun saveCroppedPhotoAndReport(
    application: NisaMedApplication,
    jpeg: ByteArray,
    photoMessage: MutableState<String?>,
    photoRevision: MutableIntState,
) {
    runCatching { application.profileRepository.saveCroppedPhoto(jpeg) }
        .onSuccess {
            photoMessage.value = null
            photoRevision.intValue = photoRevision.intValue + 1
        }
        .onFailure {
            photoMessage.value = "Couldn't save that photo. Try another."
        }
}
