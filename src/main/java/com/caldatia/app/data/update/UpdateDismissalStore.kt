/*
 * Remembers the update version code the user dismissed, in app-private preferences. Only positive
 * codes are stored or returned.
 */
package com.caldatia.app.data.update

import android.content.Context
import android.content.SharedPreferences

class UpdateDismissalStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A stored zero or negative value reads as null, the same as no entry.
     */
    fun dismissedVersionCode(): Int? =
        if (preferences.contains(KEY)) preferences.getInt(KEY, 0).takeIf { it > 0 } else null

    fun dismiss(versionCode: Int) {
        if (versionCode <= 0) return
        preferences.edit().putInt(KEY, versionCode).apply()
    }

    private companion object {
        const val FILE = "nisa_update_notice"
        const val KEY = "dismissed_version_code"
    }
}
