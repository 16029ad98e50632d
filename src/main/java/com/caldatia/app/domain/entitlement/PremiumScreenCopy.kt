/*
 * Carries the Premium screen's text lines, plus flags telling the caller what its single button
 * should do.
 */
package com.caldatia.app.domain.entitlement

data class PremiumScreenCopy(
    val statusLine: String,
    val detailLine: String,
    val buttonLabel: String?,
    val buttonEnabled: Boolean,
    val startsTrial: Boolean,
    val retriesStatus: Boolean,
    val errorLine: String?,
)
