/*
 * Renders a three-step account deletion flow in Jetpack Compose: the user picks a reason, sees
 * help options chosen from that reason, then confirms, may re-authenticate, and deletes.
 * DeleteAccountRoute owns the DeleteAccountViewModel, collects its DeleteAccountUiState and routes
 * each screen event to a view-model call. DeleteAccountScreen and its private step composables
 * only read that state and raise callbacks. Which step, buttons and back controls appear all
 * follow from the state's step, reauth, codeSent, busy and cleanupIncomplete fields.
 * AccountDeletedScreen is a separate end screen, and the card, button and color helpers at the
 * bottom give every part the same look.
 */
package com.caldatia.app.ui.account

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldatia.app.NisaMedApplication
import com.caldatia.app.domain.account.DeleteAccountFlow
import com.caldatia.app.domain.account.DeleteHelpMode
import com.caldatia.app.domain.account.DeleteReason
import com.caldatia.app.domain.account.DeleteStep
import com.caldatia.app.domain.account.ReauthProvider
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Connects the view model to the stateless screen and handles Android-specific work: system back,
 * the Activity needed for sign-in calls, and opening notification settings.
 */
@Composable
fun DeleteAccountRoute(
    application: NisaMedApplication,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner and uses the factory only
    // when none is stored yet, so flow state survives recomposition and configuration changes.
    val viewModel: DeleteAccountViewModel = viewModel(
        factory = DeleteAccountViewModel.Factory(application),
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state value recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The route needs the composition context to be an Activity itself; the cast throws for any
    // other Context.
    val activity = LocalContext.current as Activity

    // Back is ignored while cleanup is incomplete; otherwise it closes re-auth, then steps back, then leaves.
    val backAction = {
        if (!state.cleanupIncomplete) {
            // The order matters: an open re-auth panel is closed first, so one back press never
            // both hides the panel and changes step.
            when {
                state.reauthVisible -> viewModel.dismissReauth()
                !viewModel.back() -> onBack()
            }
        }
    }
    // Routes the system back gesture through the same lambda as the on-screen back button, so both
    // follow the same rules.
    BackHandler {
        backAction()
    }

    // Cancel gets the raw onBack rather than backAction, so it leaves the screen at once from any
    // step. Every action that can end in deletion also receives onDeleted, and the sign-in ones
    // receive the Activity captured above.
    DeleteAccountScreen(
        state = state,
        onBack = backAction,
        onSelect = viewModel::select,
        onOtherText = viewModel::updateOther,
        onContinue = viewModel::continueForward,
        onDelete = { viewModel.delete(activity, onDeleted) },
        onCancel = onBack,
        onHelp = onHelp,
        onPrivacy = onPrivacy,
        onReminderAccess = {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    activity.packageName,
                )
            activity.startActivity(intent)
        },
        onSendCode = { viewModel.sendCode(activity, onDeleted) },
        onConfirmGoogle = { viewModel.confirmWithGoogle(activity, onDeleted) },
        onCode = viewModel::updateCode,
        onConfirmCode = { viewModel.confirmCode(onDeleted) },
        onRetryCleanup = { viewModel.retryCleanup(onDeleted) },
    )
}

/**
 * Stateless: the same state always draws the same screen, so it can be previewed or tested with a
 * hand-built DeleteAccountUiState and no-op callbacks.
 */
@Composable
fun DeleteAccountScreen(
    state: DeleteAccountUiState,
    onBack: () -> Unit,
    onSelect: (DeleteReason) -> Unit,
    onOtherText: (String) -> Unit,
    onContinue: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
    onReminderAccess: () -> Unit,
    onSendCode: () -> Unit,
    onConfirmGoogle: () -> Unit,
    onCode: (String) -> Unit,
    onConfirmCode: () -> Unit,
    onRetryCleanup: () -> Unit,
) {
    // The column scrolls because the confirm step, with its deletion list, message and code field,
    // can be taller than the screen.
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize().background(Background).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(scroll).padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        // The back button is hidden while cleanup is incomplete, matching the back handler that
        // ignores presses in that case.
        if (!state.cleanupIncomplete) {
            NisaBackButton(onBack)
        }
        Text("Delete Account", color = Dark, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Success has no label of its own and shares "Step 3 of 3" with Confirm. The when covers
        // every DeleteStep, so a new step fails to compile until a label is added.
        val step = when (state.step) {
            DeleteStep.Reason -> "Step 1 of 3"
            DeleteStep.Help -> "Step 2 of 3"
            DeleteStep.Confirm, DeleteStep.Success -> "Step 3 of 3"
        }
        Text(step, color = Green, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(20.dp))
        when (state.step) {
            DeleteStep.Reason -> ReasonStep(state, onSelect, onOtherText, onContinue)
            DeleteStep.Help -> HelpStep(state.reason, onContinue, onHelp, onPrivacy, onReminderAccess)
            // Success is drawn by ConfirmStep too; this screen has no separate success layout.
            DeleteStep.Confirm, DeleteStep.Success -> ConfirmStep(
                state,
                onDelete,
                onCancel,
                onSendCode,
                onConfirmGoogle,
                onCode,
                onConfirmCode,
                onRetryCleanup,
            )
        }
    }
}

/**
 * Continue is enabled as soon as any reason is selected; for Other, an empty text box does not
 * block it.
 */
@Composable
private fun ReasonStep(
    state: DeleteAccountUiState,
    onSelect: (DeleteReason) -> Unit,
    onOtherText: (String) -> Unit,
    onContinue: () -> Unit,
) {
    Text("We're sorry to see you go", color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Text(
        "Before you delete your account, tell us what's prompting your decision. Your feedback helps us improve NISA MED.",
        color = Muted,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    )
    Spacer(Modifier.height(18.dp))
    // Draws one tappable row per DeleteReason entry, in declaration order. The selected row gets a
    // 2 dp green border instead of a 1 dp grey one.
    DeleteReason.entries.forEach { reason ->
        val selected = state.reason == reason
        Text(
            reason.title,
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) Green else Border,
                    shape = RoundedCornerShape(16.dp),
                )
                .background(Color.White)
                .clickable { onSelect(reason) }
                .padding(horizontal = 16.dp, vertical = 18.dp),
            color = Dark,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The free-text field appears only for Other. Its text stays in state.otherText even if the
    // user then picks another reason.
    if (state.reason == DeleteReason.Other) {
        OutlinedTextField(
            value = state.otherText,
            onValueChange = onOtherText,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Please tell us what happened") },
            minLines = 2,
        )
        Spacer(Modifier.height(12.dp))
    }
    PrimaryButton("Continue", state.reason != null, onContinue)
}

/**
 * Chooses a help mode from the reason and draws a title, body and matching option cards.
 */
@Composable
private fun HelpStep(
    reason: DeleteReason?,
    onContinue: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
    onReminderAccess: () -> Unit,
) {
    // A null reason falls back to Thanks, the same mode as a reason that maps to it. Example: with
    // no reason the user sees "Thanks for letting us know" and no cards.
    val mode = reason?.let(DeleteAccountFlow::helpMode) ?: DeleteHelpMode.Thanks
    // Every mode except Thanks uses the same help-oriented title and body; only the cards below
    // differ.
    val title = if (mode == DeleteHelpMode.Thanks) "Thanks for letting us know"
    else "Is there anything we can help with first?"
    val body = if (mode == DeleteHelpMode.Thanks) {
        "Your feedback helps us understand how NISA MED can be improved. You can continue below if you still want to permanently delete your account."
    } else {
        "You can review helpful options below, or continue if you still want to delete your account."
    }
    Text(title, color = Dark, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Text(body, color = Muted, fontSize = 16.sp, lineHeight = 22.sp)
    Spacer(Modifier.height(18.dp))
    when (mode) {
        DeleteHelpMode.Reminders -> {
            // Opens this app's notification settings through the intent built in the route.
            HelpCard(
                "Check reminder access",
                "Review notification and alarm access required for scheduled reminders.",
                onReminderAccess,
            )
            // This card and Contact Support both call onHelp, so they lead to the same place.
            HelpCard(
                "Visit Help & Support",
                "Find answers for common reminder and medication issues.",
                onHelp,
            )
            HelpCard(
                "Contact Support",
                "Get help with an issue you haven't been able to resolve.",
                onHelp,
            )
        }

        DeleteHelpMode.Privacy -> {
            HelpCard(
                "Review Privacy Policy",
                "See how NISA MED handles your information.",
                onPrivacy,
            )
            // Information only and not tappable, unlike HelpCard.
            InfoCard(
                "Review account and data controls",
                "Deleting this account removes its medications, history, Family Care, refill records, and preferences stored on this device.",
            )
        }

        // Thanks and Default draw no cards, so only the Continue button follows the text.
        DeleteHelpMode.Thanks -> Unit
        DeleteHelpMode.Default -> Unit
    }
    Spacer(Modifier.height(8.dp))
    // Always enabled, because the help step needs no input before continuing.
    PrimaryButton("Continue to account deletion", true, onContinue)
}

@Composable
private fun ConfirmStep(
    state: DeleteAccountUiState,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
    onSendCode: () -> Unit,
    onConfirmGoogle: () -> Unit,
    onCode: (String) -> Unit,
    onConfirmCode: () -> Unit,
    onRetryCleanup: () -> Unit,
) {
    Text(
        "Permanently delete your account?",
        color = Dark,
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        "This will permanently remove your NISA MED account and the app data stored for this account on this device. This action cannot be undone.",
        color = Muted,
        fontSize = 16.sp,
        lineHeight = 22.sp,
    )
    Spacer(Modifier.height(18.dp))
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DangerSurface)
            .padding(16.dp),
    ) {
        Text(
            "The following will be deleted",
            color = Danger,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        // A fixed list of text lines, not read from state, so it does not change with what the
        // account holds.
        listOf(
            "Medications and reminder schedules",
            "Dose history",
            "Family Care members",
            "Refill and supply records",
            "Adherence data and reports",
            "Profile information",
            "App preferences",
        ).forEach { item ->
            Text(item, color = Dark, fontSize = 15.sp, modifier = Modifier.padding(bottom = 6.dp))
        }
        Text(
            "All active medication reminders for this account will also be cancelled.",
            color = Dark,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
    // A non-null message is shown in the danger color under the deletion list. It stays until the
    // view model clears it.
    state.message?.let {
        Spacer(Modifier.height(12.dp))
        Text(it, color = Danger, fontSize = 14.sp, lineHeight = 20.sp)
    }
    if (state.reauthVisible) {
        Spacer(Modifier.height(16.dp))
        Text(
            "Confirm it's you",
            color = Dark,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (state.reauthProvider == ReauthProvider.Google)
                "For your security, confirm this Google account before it is deleted."
            else
                "For your security, confirm this account with a text message before it is deleted.",
            color = Muted,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        // The phone number appears only for text-message confirmation, and only when the state has
        // one.
        if (state.reauthProvider != ReauthProvider.Google) {
            state.phone?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
        }
        // The code field appears only after a code was sent and never for Google. Its value comes
        // from state, so onCode must update state.code or typing has no effect.
        if (state.codeSent && state.reauthProvider != ReauthProvider.Google) {
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = state.code,
                onValueChange = onCode,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("6-digit code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
    }
    Spacer(Modifier.height(18.dp))
    // Branch order picks one button. Cleanup retry wins over everything, then Google, then code
    // entry, then sending a code. Example: reauthVisible with Google and codeSent true still shows
    // "Confirm with Google". While busy is true, every branch disables its button.
    when {
        state.cleanupIncomplete -> DangerButton("Try again", !state.busy, onRetryCleanup)
        state.reauthVisible && state.reauthProvider == ReauthProvider.Google ->
            DangerButton("Confirm with Google", !state.busy, onConfirmGoogle)
        state.reauthVisible && state.codeSent ->
            DangerButton("Confirm and delete", !state.busy, onConfirmCode)
        state.reauthVisible ->
            DangerButton("Send confirmation code", !state.busy, onSendCode)
        else -> DangerButton("Delete Account", !state.busy, onDelete)
    }
    // Cancel is hidden during incomplete cleanup, so in that state "Try again" is the only way
    // forward.
    if (!state.cleanupIncomplete) {
        TextButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !state.busy,
        ) {
            Text(
                "Cancel",
                color = Dark,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    Text(
        "You'll be signed out after deletion is complete.",
        color = Muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Has no state and no back handling of its own; onContinue is its only exit.
 */
@Composable
fun AccountDeletedScreen(onContinue: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Background).statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 28.dp),
    ) {
        Text(
            "Account deleted",
            color = Dark,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Your NISA MED account and local data have been permanently deleted from this device.",
            color = Muted,
            fontSize = 16.sp,
            lineHeight = 22.sp,
        )
        // The weighted spacer takes the leftover height of the full-screen column and pins
        // Continue to the bottom.
        Spacer(Modifier.weight(1f))
        PrimaryButton("Continue", true, onContinue)
    }
}

/**
 * A tappable card: clip before border and background so the ripple and fill follow the rounded
 * corners.
 */
@Composable
private fun HelpCard(title: String, body: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Border, RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(title, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(body, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/**
 * Same layout as HelpCard without clickable, so taps do nothing and no ripple is drawn.
 */
@Composable
private fun InfoCard(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Border, RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
    ) {
        Text(title, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(body, color = Muted, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/**
 * When disabled, Material3 applies its disabled colors instead of the green container.
 */
@Composable
private fun PrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Green,
            contentColor = Color.White,
        ),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Same shape and size as PrimaryButton, so swapping buttons in ConfirmStep's when keeps the layout
 * stable.
 */
@Composable
private fun DangerButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Danger,
            contentColor = Color.White,
        ),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

private val Green = Color(0xFF08A65B)
/**
 * Internal, unlike the other colors, so other files in this module can use it.
 */
internal val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val Background = Color(0xFFFFFEFB)
private val Danger = Color(0xFFB42318)
private val DangerSurface = Color(0xFFFFF6F5)
