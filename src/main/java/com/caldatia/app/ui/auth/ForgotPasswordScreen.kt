/*
 * Renders a password-reset request form in which the caller owns the busy flag, any form-level
 * error text and the sent confirmation, while the screen keeps only the typed email and its local
 * validation message. Tapping the button runs submit, which trims and checks the address with
 * CredentialRules, and only an address that passes reaches onSendReset. The system back gesture
 * and the top back button both go to onBack. A decorative background is anchored at the bottom,
 * and the form column is drawn over it.
 */
package com.caldatia.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.R
import com.caldatia.app.domain.auth.CredentialRules
import com.caldatia.app.ui.navigation.NisaBackButton
import com.caldatia.app.ui.theme.Primary as primary

/**
 * Fixed color used only for the caller-supplied formError text, separate from the text field's own
 * error styling.
 */
private val ForgotError = Color(0xFFB3261E)

/** Screen where the user enters an email address to request a password reset. */
@Composable
fun ForgotPasswordScreen(
    onBack: () -> Unit,
    onSendReset: (email: String) -> Unit,
    isBusy: Boolean = false,
    formError: String? = null,
    resetSent: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Intercepts the system back press so it calls onBack instead of the default back behavior.
    BackHandler(onBack = onBack)
    // rememberSaveable keeps the typed email when the composition is recreated, such as on a
    // configuration change.
    var email by rememberSaveable { mutableStateOf("") }
    // Null means no field error is shown. submit sets it and every edit clears it.
    var emailError by rememberSaveable { mutableStateOf<String?>(null) }

    fun submit() {
        // Guards against sends while a request is in flight, in addition to the disabled button.
        if (isBusy) return
        val trimmed = email.trim()
        emailError = when {
            trimmed.isEmpty() -> "Enter an email address."
            !CredentialRules.isValidEmail(trimmed) -> "Enter a valid email address."
            else -> null
        }
        // The trimmed value is sent, never the raw text, so surrounding spaces never reach the
        // caller.
        if (emailError == null) onSendReset(trimmed)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PageBackground)
            .windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopStart,
    ) {
        // Declared before the Column, so the form draws on top of this background strip.
        BotanicalBackground(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(155.dp),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp)
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NisaBackButton(onClick = onBack)
            Text(
                text = stringResource(R.string.forgot_title),
                modifier = Modifier.semantics { heading() },
                color = DarkText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 29.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.forgot_subtitle),
                color = MutedText,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(22.dp))
            // Editing the field clears emailError right away, so the red state stays hidden until
            // the next submit.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    emailError = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp),
                isError = emailError != null,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                placeholder = { Text("Email address", fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                supportingText = emailError?.let { error -> { Text(error, fontSize = 11.sp) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = signUpFieldColors(),
            )
            // Shown regardless of emailError, so a field error and a form error can appear
            // together.
            if (formError != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = formError,
                    color = ForgotError,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // This is not reconciled with formError, so both messages show if the caller sets
            // both.
            if (resetSent) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.forgot_sent),
                    color = primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            // While isBusy is true, the disabled colors keep white text on a 45%-alpha primary
            // container instead of the default disabled look.
            Button(
                onClick = ::submit,
                enabled = !isBusy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    disabledContainerColor = primary.copy(alpha = .45f),
                    disabledContentColor = Color.White,
                ),
            ) {
                Text("Send reset link", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
