/*
 * Enumerates the six states a dose record can hold.
 */
package com.caldatia.app.domain.model

enum class DoseStatus { PENDING, TAKEN, SKIPPED, UNACKNOWLEDGED, NEEDS_REVIEW, REVIEW_UNRESOLVED }
