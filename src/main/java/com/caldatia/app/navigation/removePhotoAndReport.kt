/*
 * Removes the profile photo through the repository and reports the outcome into Compose state. On
 * success the message is cleared and the revision counter is bumped, for example from 3 to 4; on
 * failure a retry message is set and the revision stays the same.
 */
package com.caldatia.app.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caldatia.app.NisaMedApplication

internal suspend fun removePhotoAndReport(
    application: NisaMedApplication,
    photoMessage: MutableState<String?>,
    photoRevision: MutableIntState,
) {
    runCatching { application.profileRepository.removePhoto() }
        .onSuccess {
            photoMessage.value = null
            photoRevision.intValue = photoRevision.intValue + 1
        }
        .onFailure {
            photoMessage.value = "Couldn't remove the photo. Try again."
        }
}
