package com.caldatia.app.data.entitlement

import android.content.Context

import com.caldatia.app.domain.repository.EntitlementRepository

/**
 * Single access point for the entitlement service layer.
 *
 * No real service is connected, so [repository] binds the unconnected
 * placeholder. Feature code never sees which implementation is active.
 */
object EntitlementBackend {

    /** Returns the active entitlement repository; the token provider is not used by the placeholder. */
    fun repository(tokenProvider: suspend () -> String?): EntitlementRepository =
        UnconnectedEntitlementRepository()

    /** One-time wiring; nothing to connect yet. */
    fun connect(context: Context) {
    }
}
