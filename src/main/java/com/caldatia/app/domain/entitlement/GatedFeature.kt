/*
 * Features that an entitlement check can allow or block.
 */
package com.caldatia.app.domain.entitlement

enum class GatedFeature {
    ADD_ACTIVE_MEDICATION,
    ADD_FAMILY_PROFILE,
    VOICE_REMINDERS,
    DETAILED_ADHERENCE_REPORT,
    PDF_REPORT,
}
