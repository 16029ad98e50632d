package com.caldatia.app.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.caldatia.app.domain.update.ReleaseUpdate

/**
 * Opens a download URL in the system browser, gated by the [ReleaseUpdate.isApprovedDownload]
 * guard. Anything that fails the guard opens nothing and returns false.
 */
object UpdateBrowser {

    fun open(context: Context, url: String): Boolean {
        // The guard runs before any Intent is built, so a rejected URL never reaches a browser.
        if (!ReleaseUpdate.isApprovedDownload(url)) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // If starting the activity throws, false is returned instead of a crash.
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}
