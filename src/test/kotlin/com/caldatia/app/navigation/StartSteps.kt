package com.caldatia.app.navigation

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * FirebaseApp is static: once the activity has closed, it goes, so that the next test's application
 * starts Firebase (and the stand-in's accounts) afresh.
 */
internal class FreshFirebase : ExternalResource() {
    override fun after() = FirebaseApp.clearInstancesForTest()
}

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

/**
 * Runs [block] off the main thread while the main looper keeps turning, as the app's own
 * collectors on the main thread need it to.
 */
internal fun <T> onApp(compose: ComposeTestRule, block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    compose.waitUntil(10_000) { result.isCompleted }
    return runBlocking { result.await() }
}
