/*
 * Drives the signed-out onboarding screens through MainActivity under Robolectric on a 360 by 800
 * dp screen. It finds nodes by their visible text and types into input fields by index. Tests that
 * need an existing account create it and sign out through the app's auth repository before the
 * activity passes the splash.
 */
package com.caldatia.app.navigation

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.caldatia.app.AppTestRunner
import com.caldatia.app.MainActivity
import com.caldatia.app.NisaMedApplication
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * Jobs 1 to 5 through MainActivity, from a signed-out start; the session DataStore outlives a test,
 * so each test has its own address.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class OnboardingFlowTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * As the outer rule, FreshFirebase is set up before the activity rule launches MainActivity
     * and is torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshFirebase()).around(compose)
    private val app = ApplicationProvider.getApplicationContext<NisaMedApplication>()
    private val email = "ana-${UUID.randomUUID()}@example.com"

    @Test fun freshStartShowsWelcome() {
        start()
        compose.onNodeWithText("Never lose track of your medication routine.").assertIsDisplayed()
    }

    @Test fun signUpRefusesEmptyAndMalformedFieldsThenOpensProfileSetup() {
        start()
        // Submitting empty fields shows both the email and the password message.
        compose.onNodeWithText("Get Started", substring = true).performClick()
        compose.onNodeWithText("Create account").performClick()
        compose.onNodeWithText("Enter an email address.").assertIsDisplayed()
        compose.onNodeWithText("Enter a password.").assertIsDisplayed()

        // "ana@" is malformed and triggers the email format message.
        field(0).performTextInput("ana@")
        field(1).performTextInput(PASSWORD)
        compose.onNodeWithText("Create account").performClick()
        compose.onNodeWithText("Enter a valid email address.").assertIsDisplayed()

        // Replacement, not input, because the field still holds "ana@".
        field(0).performTextReplacement(email)
        compose.onNodeWithText("Create account").performClick()
        waitFor("Set up your profile")
    }

    @Test fun logInOpensTheAccountsCheckpoint() {
        // The account is created and then signed out, so the app starts signed out with a known
        // email and password.
        onApp(compose) {
            app.authRepository.createEmailAccount(email, PASSWORD)
            app.authRepository.signOut()
        }
        start()
        compose.onNodeWithText("Log In").performClick()
        field(0).performTextInput(email)
        field(1).performTextInput(PASSWORD)
        // More than one node carries "Log in"; the filter keeps the single clickable one.
        compose.onAllNodesWithText("Log in").filterToOne(hasClickAction()).performClick()
        // A freshly created account has no profile yet, so logging in lands on profile setup.
        waitFor("Set up your profile")
    }

    @Test fun forgotPasswordSendsTheResetMail() {
        onApp(compose) {
            app.authRepository.createEmailAccount(email, PASSWORD)
            app.authRepository.signOut()
        }
        start()
        compose.onNodeWithText("Log In").performClick()
        compose.onNodeWithText("Forgot password?").performClick()
        field(0).performTextInput(email)
        compose.onNodeWithText("Send reset link").performClick()
        waitFor("Check your email for a link to reset your password.")
    }

    /**
     * Every test first passes the splash before acting.
     */
    private fun start() = passSplash(compose)

    private fun waitFor(text: String, substring: Boolean = false) = waitForText(compose, text, substring)

    /**
     * Text-input nodes in screen order: index 0 is the email field and index 1 the password field
     * on these screens.
     */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    private companion object {
        const val PASSWORD = "secret123"
    }
}
