package com.caldatia.app.domain.entitlement

/**
 * Verification state of a snapshot. [VERIFIED] means the snapshot was
 * accepted by [EntitlementResponse].
 */
enum class EntitlementVerification { UNVERIFIED, VERIFIED }
