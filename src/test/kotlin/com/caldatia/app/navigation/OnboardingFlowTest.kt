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
import com.caldatia.app.MainActivity
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.session.OnboardingCheckpoint
import com.caldatia.app.domain.session.ProfileDraft
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import com.caldatia.app.AppTestRunner
import org.junit.runner.RunWith
import java.util.UUID

/**
 * Jobs 1 to 8 through MainActivity. The Firebase stand-in keeps its users for the whole run, so
 * each test signs up its own address and signs out at the end.
 */
@RunWith(AppTestRunner::class)
class OnboardingFlowTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as NisaMedApplication
    private val email = "ana-${UUID.randomUUID()}@example.com"

    @After fun signOut() = runBlocking { app.authRepository.signOut() }

    @Test fun freshStartShowsWelcome() {
        start()
        compose.onNodeWithText("Never lose track of your medication routine.").assertIsDisplayed()
    }

    @Test fun signUpRefusesEmptyAndMalformedFieldsThenOpensProfileSetup() {
        start()
        compose.onNodeWithText("Get Started", substring = true).performClick()
        compose.onNodeWithText("Create account").performClick()
        compose.onNodeWithText("Enter an email address.").assertIsDisplayed()
        compose.onNodeWithText("Enter a password.").assertIsDisplayed()

        field(0).performTextInput("ana@")
        field(1).performTextInput(PASSWORD)
        compose.onNodeWithText("Create account").performClick()
        compose.onNodeWithText("Enter a valid email address.").assertIsDisplayed()

        field(0).performTextReplacement(email)
        compose.onNodeWithText("Create account").performClick()
        waitFor("Set up your profile")
    }

    @Test fun logInOpensTheAccountsCheckpoint() {
        runBlocking {
            app.authRepository.createEmailAccount(email, PASSWORD)
            app.authRepository.signOut()
        }
        start()
        compose.onNodeWithText("Log In").performClick()
        field(0).performTextInput(email)
        field(1).performTextInput(PASSWORD)
        compose.onAllNodesWithText("Log in").filterToOne(hasClickAction()).performClick()
        waitFor("Set up your profile")
    }

    @Test fun forgotPasswordSendsTheResetMail() {
        runBlocking {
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

    @Test fun profileSetupSavesThePreferredName() {
        runBlocking { app.authRepository.createEmailAccount(email, PASSWORD) }
        start()
        waitFor("Set up your profile")
        field(0).performTextInput("Ana")
        compose.onNodeWithText("Continue", substring = true).performClick()
        waitFor("Stay on track with", substring = true)
        val account = runBlocking { app.profileRepository.currentAccount()!! }
        assertEquals("Ana" to OnboardingCheckpoint.NOTIFICATIONS, account.preferredName to account.checkpoint)
    }

    @Test fun notificationStepLeadsToSuccess() {
        runBlocking {
            app.authRepository.createEmailAccount(email, PASSWORD)
            app.profileRepository.saveProfile(ProfileDraft("Ana", "myself", null, false, null))
        }
        start()
        compose.onNodeWithText("Allow notifications").performClick()
        waitFor("You’re all set!")
        assertEquals(OnboardingCheckpoint.SUCCESS, runBlocking { app.profileRepository.currentAccount()!!.checkpoint })
    }

    @Test fun successOpensTheDashboard() {
        runBlocking {
            app.authRepository.createEmailAccount(email, PASSWORD)
            app.profileRepository.saveProfile(ProfileDraft("Ana", "myself", null, false, null))
            app.profileRepository.acknowledgeNotifications()
        }
        start()
        compose.onNodeWithText("Go to Dashboard", substring = true).performClick()
        waitFor("Next dose")
        assertEquals(OnboardingCheckpoint.COMPLETE, runBlocking { app.profileRepository.currentAccount()!!.checkpoint })
    }

    private fun start() = passSplash(compose)

    private fun waitFor(text: String, substring: Boolean = false) = waitForText(compose, text, substring)

    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    private companion object {
        const val PASSWORD = "secret123"
    }
}
