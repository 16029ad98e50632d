package com.caldatia.app.ui.dashboard

/**
 * Private at top level, so only this file can use it.
 */
private enum class FeatureType {
    VOICE,
    HISTORY,
    FAMILY,
    REFILL
}
