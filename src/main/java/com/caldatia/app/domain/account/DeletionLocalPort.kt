/*
 * Local bookkeeping for an in-progress deletion, keyed by the owner's uid.
 */
package com.caldatia.app.domain.account

interface DeletionLocalPort {
    suspend fun markPending(ownerUid: String)
    suspend fun finish(ownerUid: String)
    suspend fun pendingOwner(): String?
}
