/*
 * Four display states for a banner, from hidden through offer and active to expired.
 */
package com.caldatia.app.domain.entitlement

enum class BannerMode {
    HIDDEN,
    OFFER,
    ACTIVE,
    EXPIRED,
}
