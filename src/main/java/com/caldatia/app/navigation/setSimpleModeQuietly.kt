/*
 * Sets simple mode through the profile repository and discards any thrown error, so callers never
 * see a failure.
 */
package com.caldatia.app.navigation

import com.caldatia.app.NisaMedApplication

internal suspend fun setSimpleModeQuietly(application: NisaMedApplication, enabled: Boolean) {
    runCatching { application.profileRepository.setSimpleMode(enabled) }
}
