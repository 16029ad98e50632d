package com.caldatia.app.data.entitlement

import com.caldatia.app.domain.entitlement.EntitlementPayload

/**
 * Client seam for the entitlement endpoints. Responses are parsed into an
 * [EntitlementPayload].
 */
interface EntitlementGateway {
    suspend fun status(ownerUid: String): EntitlementPayload
    /**
     * Answers with the same parsed payload type as status.
     */
    suspend fun requestTrial(ownerUid: String): EntitlementPayload
}
