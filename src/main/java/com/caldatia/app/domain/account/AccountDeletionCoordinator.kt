/*
 * Deletes the signed-in account through the auth port and clears its local data through the local
 * port only after the auth port reports Deleted. There are three entry points: direct deletion,
 * deletion after reauthentication with a code, and deletion after Google reauthentication. Each
 * one reads the uid before calling the auth port. Each ReauthResult maps to the DeletionAuthResult
 * of the same name.
 */
package com.caldatia.app.domain.account

/**
 * Orders the Android account deletion. Local data is cleaned up only after the Firebase account
 * deletion has succeeded.
 */
class AccountDeletionCoordinator(
    private val auth: DeletionAuthPort,
    private val local: DeletionLocalPort,
) {
    suspend fun deleteNow(): DeletionAuthResult {
        // The uid is read before deletion so that eraseAfterFirebase gets the id of the removed
        // account. With no signed-in uid, the method returns Failed without calling deleteAccount.
        val uid = auth.currentUid() ?: return DeletionAuthResult.Failed
        return when (val deleted = auth.deleteAccount()) {
            // Only Deleted leads to local cleanup; every other result is returned unchanged.
            DeletionAuthResult.Deleted -> eraseAfterFirebase(uid)
            is DeletionAuthResult.NeedsRecentLogin,
            DeletionAuthResult.Cancelled,
            DeletionAuthResult.Failed,
            DeletionAuthResult.WrongAccount,
            DeletionAuthResult.CleanupIncomplete -> deleted
        }
    }

    suspend fun completeAfterReauth(code: String): DeletionAuthResult {
        val uid = auth.currentUid() ?: return DeletionAuthResult.Failed
        return when (val reauth = auth.reauthenticate(code)) {
            ReauthResult.Accepted -> {
                val deleted = auth.deleteAccount()
                if (deleted == DeletionAuthResult.Deleted) eraseAfterFirebase(uid) else deleted
            }
            ReauthResult.Cancelled -> DeletionAuthResult.Cancelled
            ReauthResult.Failed -> DeletionAuthResult.Failed
            ReauthResult.WrongAccount -> DeletionAuthResult.WrongAccount
        }
    }

    suspend fun completeAfterGoogleReauth(): DeletionAuthResult {
        val uid = auth.currentUid() ?: return DeletionAuthResult.Failed
        return when (val reauth = auth.reauthenticateWithGoogle()) {
            ReauthResult.Accepted -> {
                // Google sign-in can switch to a different account. If the uid differs from the
                // one read before reauthentication, the method returns WrongAccount without
                // deleting.
                if (auth.currentUid() != uid) return DeletionAuthResult.WrongAccount
                val deleted = auth.deleteAccount()
                if (deleted == DeletionAuthResult.Deleted) eraseAfterFirebase(uid) else deleted
            }
            ReauthResult.Cancelled -> DeletionAuthResult.Cancelled
            ReauthResult.Failed -> DeletionAuthResult.Failed
            ReauthResult.WrongAccount -> DeletionAuthResult.WrongAccount
        }
    }

    private suspend fun eraseAfterFirebase(uid: String): DeletionAuthResult {
        // A failing markPending is ignored so that finish still runs.
        runCatching { local.markPending(uid) }
        // The remote account is already gone at this point, so a failing finish reports
        // CleanupIncomplete rather than Failed.
        return runCatching { local.finish(uid) }
            .fold(
                onSuccess = { DeletionAuthResult.Deleted },
                onFailure = { DeletionAuthResult.CleanupIncomplete },
            )
    }
}
