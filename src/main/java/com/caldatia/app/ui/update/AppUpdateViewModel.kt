package com.caldatia.app.ui.update

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caldatia.app.data.update.HttpsUpdateClient
import com.caldatia.app.data.update.UpdateDismissalStore
import com.caldatia.app.domain.update.AppUpdateChecker
import com.caldatia.app.domain.update.AppUpdateNotice
import com.caldatia.app.domain.update.UpdateAssessment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Drives the update notice.
 *
 * On `init` it runs the check off the main thread, passing the version the user last
 * dismissed, then publishes the notice only when the check reports an available update;
 * any other outcome publishes null.
 *
 * [later] records the per-version dismissal (so the same version does not re-show) and hides
 * the card immediately.
 */
class AppUpdateViewModel(
    private val applicationId: String,
    private val debuggable: Boolean,
    private val installedVersionCode: Int,
    private val store: UpdateDismissalStore,
    private val fetch: () -> String,
) : ViewModel() {

    private val _notice = MutableStateFlow<AppUpdateNotice?>(null)

    /** The notice to display, or null when nothing should show (up to date, failed, dismissed). */
    val notice: StateFlow<AppUpdateNotice?> = _notice

    init {
        // The check fetches over the network and reads the dismissal store, so it runs on IO;
        // viewModelScope cancels it if the ViewModel is cleared first.
        viewModelScope.launch(Dispatchers.IO) {
            val assessment = AppUpdateChecker.check(
                applicationId = applicationId,
                debuggable = debuggable,
                installedVersionCode = installedVersionCode,
                dismissedVersionCode = store.dismissedVersionCode(),
                fetch = fetch,
            )
            // Every outcome other than Available yields null, so the card stays hidden.
            _notice.value = (assessment as? UpdateAssessment.Available)?.notice
        }
    }

    /** User chose "Later": remember the dismissal for this version and hide the card. */
    fun later() {
        // With nothing showing there is no version to dismiss, so the call does nothing.
        val current = _notice.value ?: return
        // Stored before hiding, so the next check receives this version as dismissedVersionCode.
        store.dismiss(current.versionCode)
        _notice.value = null
    }

    /**
     * Builds the ViewModel from the app [Context], capturing the installed version and
     * applicationId once.
     */
    class Factory(context: Context) : ViewModelProvider.Factory {

        /**
         * Holding the application context keeps the factory and the store from retaining an
         * Activity.
         */
        private val appContext = context.applicationContext
        /**
         * Package info is read once per factory; flags 0 requests no extra fields.
         */
        private val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)

        /**
         * The cast is unchecked: create returns an AppUpdateViewModel whatever modelClass is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Version codes outside the positive Int range are treated as unknown (0).
            val versionCode =
                PackageInfoCompat.getLongVersionCode(info).let { if (it in 1..Int.MAX_VALUE) it.toInt() else 0 }
            // For example, a long code of 3_000_000_000 exceeds Int.MAX_VALUE (2_147_483_647) and
            // arrives here as 0.
            return AppUpdateViewModel(
                applicationId = appContext.packageName,
                debuggable = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                installedVersionCode = versionCode,
                store = UpdateDismissalStore(appContext),
                fetch = { HttpsUpdateClient().fetchMetadata() },
            ) as T
        }
    }
}
