/*
 * Fixed set of three main destinations; ordinals follow declaration order.
 */
package com.caldatia.app.ui.dashboard

public enum class MainDestination {
    TODAY,
    MEDICATIONS,
    HISTORY
}
