/*
 * Auth operations for deletion: read the current uid, reauthenticate by code or Google, and
 * delete.
 */
package com.caldatia.app.domain.account

interface DeletionAuthPort {
    fun currentUid(): String?
    suspend fun reauthenticate(code: String): ReauthResult
    suspend fun reauthenticateWithGoogle(): ReauthResult
    suspend fun deleteAccount(): DeletionAuthResult
}
