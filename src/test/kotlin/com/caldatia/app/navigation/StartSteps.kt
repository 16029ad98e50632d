package com.caldatia.app.navigation

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** Runs the two-second splash out, then waits for the session to pick the start route. */
internal fun passSplash(compose: ComposeTestRule) {
    compose.mainClock.advanceTimeBy(2_100)
    compose.waitUntil(10_000) {
        compose.onAllNodesWithText("Live with confidence", substring = true).fetchSemanticsNodes().isEmpty()
    }
}

internal fun waitForText(compose: ComposeTestRule, text: String, substring: Boolean = false) =
    compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
