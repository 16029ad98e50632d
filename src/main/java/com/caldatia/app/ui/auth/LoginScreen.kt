/*
 * Renders the email-and-password login form in a scrolling column, layered over a decorative
 * background pinned to the bottom of the screen. Field text, per-field error messages and password
 * visibility live in saveable state, so they are restored after the screen is recreated. The
 * log-in button runs the nested submit function, which validates locally and calls onLogIn only
 * when both fields pass. The caller owns busy and form-level error state through isBusy and
 * formError. Back is routed to onBack from both the system back gesture and the on-screen back
 * button.
 */
package com.caldatia.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.caldatia.app.R
import com.caldatia.app.domain.auth.CredentialRules
import com.caldatia.app.ui.navigation.NisaBackButton
import com.caldatia.app.ui.theme.Primary as primary

/**
 * Used only for the caller-supplied formError text. The two field errors take their color from
 * each text field's own error state instead.
 */
private val LoginError = Color(0xFFB3261E)

/**
 * Email + password login screen with a Google option, a forgot-password link and a
 * create-account action, built from the sign-up screen's shared tokens and primitives.
 *
 * Validation is local: the email must have the shape accepted by [CredentialRules];
 * the password only has to be non-empty. [formError] is an error supplied by the
 * caller and is shown above the log-in button.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onContinueWithGoogle: () -> Unit,
    onForgotPassword: () -> Unit,
    onCreateAccount: () -> Unit,
    onLogIn: (email: String, password: String) -> Unit,
    isBusy: Boolean = false,
    formError: String? = null,
    modifier: Modifier = Modifier,
) {
    // Intercepts the system back gesture for as long as this screen is composed, so it reaches
    // onBack just like a tap on the on-screen back button.
    BackHandler(onBack = onBack)

    // rememberSaveable restores these values after recreation, such as a rotation, so typed text
    // and any field error still showing are not lost.
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val emailError = rememberSaveable { mutableStateOf<String?>(null) }
    val passwordError = rememberSaveable { mutableStateOf<String?>(null) }

    // Local function that reads the current state values and isBusy each time it runs. Both field
    // errors are recomputed on every call, so a failed attempt marks every invalid field at once,
    // not only the first.
    fun submit() {
        // Repeats the button's disabled check. A call made while busy returns without clearing or
        // setting any error.
        if (isBusy) return
        val normalizedEmail = email.value.trim()
        // The empty check comes first, so whitespace-only input such as "   " trims to "" and gets
        // the "Enter an email address." message instead of the validity message.
        emailError.value = when {
            normalizedEmail.isEmpty() -> "Enter an email address."
            !CredentialRules.isValidEmail(normalizedEmail) -> "Enter a valid email address."
            else -> null
        }
        // The password is not trimmed. A single space counts as non-empty and passes.
        passwordError.value = if (password.value.isEmpty()) "Enter your password." else null
        if (emailError.value == null && passwordError.value == null) {
            onLogIn(normalizedEmail, password.value)
        }
    }

    // The Box stacks the background under the form. Padding for the system-bar insets keeps both
    // layers clear of the status and navigation bars.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PageBackground)
            .windowInsetsPadding(WindowInsets.systemBars),
        contentAlignment = Alignment.TopStart,
    ) {
        // Declared before the Column, so it is drawn beneath it. It is anchored to the bottom at a
        // fixed 155dp and does not scroll with the form.
        BotanicalBackground(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(155.dp))

        // The vertical scroll keeps every control reachable when the content is taller than the
        // screen, for example on a small display.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NisaBackButton(onBack)
            // Marked as a heading for accessibility services. The same string resource also labels
            // the log-in button below.
            Text(
                text = stringResource(R.string.login_title),
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                color = DarkText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 29.sp,
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = stringResource(R.string.login_subtitle),
                modifier = Modifier.fillMaxWidth(),
                color = MutedText,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            Spacer(modifier = Modifier.height(22.dp))

            // Disabled while isBusy is true, so a Google sign-in cannot be started during a login
            // that is already in progress.
            SignUpSocialButton(
                label = stringResource(R.string.sign_up_continue_google),
                icon = {
                    Text(
                        "G",
                        color = Color(0xFF4285F4),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                },
                onClick = onContinueWithGoogle,
                enabled = !isBusy,
            )

            Spacer(modifier = Modifier.height(19.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = FieldBorder)
                Text(
                    stringResource(R.string.sign_up_or),
                    modifier = Modifier.padding(horizontal = 15.dp),
                    color = MutedText,
                    fontSize = 12.sp,
                )
                HorizontalDivider(modifier = Modifier.weight(1f), color = FieldBorder)
            }

            Spacer(modifier = Modifier.height(17.dp))
            // Editing clears only this field's error, so the message disappears on the first
            // keystroke. When there is no error, supportingText is null and no space is reserved
            // under the field.
            OutlinedTextField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    emailError.value = null
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                placeholder = { Text("Email address", color = MutedText, fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null, tint = MutedText) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(14.dp),
                colors = signUpFieldColors(),
                isError = emailError.value != null,
                supportingText = emailError.value?.let { message -> { Text(message, fontSize = 11.sp) } },
                singleLine = true,
            )

            Spacer(modifier = Modifier.height(10.dp))
            // Masks the password with PasswordVisualTransformation unless passwordVisible is true.
            // Only the display changes; the stored value stays the same.
            OutlinedTextField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    passwordError.value = null
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                placeholder = { Text("Password", color = MutedText, fontSize = 14.sp) },
                leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null, tint = MutedText) },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None
                else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp),
                colors = signUpFieldColors(),
                isError = passwordError.value != null,
                trailingIcon = {
                    TextButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        // The label names the action a tap will perform: it shows the hide string
                        // while the password is visible and the show string while it is masked.
                        Text(
                            text = stringResource(
                                if (passwordVisible.value) R.string.sign_up_password_hide
                                else R.string.sign_up_password_show,
                            ),
                            color = primary,
                            fontSize = 12.sp,
                        )
                    }
                },
                supportingText = passwordError.value?.let { message -> { Text(message, fontSize = 11.sp) } },
                singleLine = true,
            )

            // clickable comes before padding, so the 8dp vertical padding is part of the touch
            // target. This link does not check isBusy and stays tappable during a login.
            Text(
                stringResource(R.string.login_forgot),
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable(onClick = onForgotPassword)
                    .padding(vertical = 8.dp),
                color = primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Shown only when the caller passes a message. Typing in the fields does not clear it;
            // only a new formError value from the caller does.
            if (formError != null) {
                Text(
                    text = formError,
                    modifier = Modifier.fillMaxWidth(),
                    color = LoginError,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Disabled while busy. The disabled colors keep white text on a semi-transparent
            // primary background (alpha 0.45) instead of the theme's default disabled look.
            Button(
                onClick = { submit() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isBusy,
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    disabledContainerColor = primary.copy(alpha = 0.45f),
                    disabledContentColor = Color.White,
                ),
            ) {
                Text(stringResource(R.string.login_title))
            }

            Spacer(modifier = Modifier.height(13.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The trailing space is added here so the prompt and the action link read as one
                // sentence across the two Text elements.
                Text(
                    text = "${stringResource(R.string.login_create_prompt)} ",
                    color = MutedText,
                    fontSize = 13.sp,
                )
                // Like the forgot-password link, this stays clickable while isBusy is true, and
                // its padding enlarges the touch target.
                Text(
                    text = stringResource(R.string.login_create_action),
                    modifier = Modifier
                        .clickable(onClick = onCreateAccount)
                        .padding(vertical = 8.dp),
                    color = primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Adds 85dp of scroll length after the last row, on top of the Column's 24dp bottom
            // padding. This lets the links scroll up past part of the fixed bottom background.
            Spacer(modifier = Modifier.height(85.dp))
        }
    }
}
