/*
 * Renders the sign-up screen: a heading, an outlined social sign-in button, an email and password
 * form that is checked locally before the credentials go to the caller, and a log-in link, all
 * over a drawn leafy backdrop. SignUpOptionsScreen keeps all form state in remembered values:
 * email, password, password visibility and one error per field. The caller supplies callbacks, an
 * isBusy flag and an optional form-level error. Pressing the create button runs
 * attemptCreateAccount, which sets both field errors and calls onCreateAccount only when both are
 * null; typing into a field clears that field's error. The icon, social button, backdrop and
 * field-color helpers hold no state and only draw or style.
 */
package com.caldatia.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldatia.app.R
import com.caldatia.app.domain.auth.CredentialRules
import com.caldatia.app.domain.auth.PasswordIssue
import com.caldatia.app.ui.navigation.NisaBackButton
import com.caldatia.app.ui.theme.CaldaTiaTheme
import com.caldatia.app.ui.theme.Primary as primary

/**
 * These palette values are public top-level vals, so other code in the package can read them;
 * PaleGreen is private and is read only by BotanicalBackground.
 */
val PageBackground = Color(0xFFFEFFFD)
val DarkText = Color(0xFF17223A)
val MutedText = Color(0xFF718096)
val FieldBorder = Color(0xFFDDE6DF)
private val PaleGreen = Color(0xFFEAF4E8)

/**
 * isBusy disables both action buttons and also turns attemptCreateAccount into a no-op. formError
 * is shown under the password field and is never set or cleared by this composable.
 */
@Composable
fun SignUpOptionsScreen(
    onBack: () -> Unit,
    onLogIn: () -> Unit = {},
    onCreateAccount: (email: String, password: String) -> Unit = { _, _ -> },
    onContinueWithGoogle: () -> Unit = {},
    isBusy: Boolean = false,
    formError: String? = null,
    modifier: Modifier = Modifier,
) {
    // Routes the system back gesture to the same onBack callback that the on-screen back button at
    // the top of the column uses.
    BackHandler(onBack = onBack)
    // Plain remember keeps these values across recompositions, but they start empty again if the
    // composition is recreated, for example after an activity recreation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    // A null error means no message; a non-null error drives both isError and the supportingText
    // slot of its field.
    var emailFieldError by remember { mutableStateOf<String?>(null) }
    var passwordFieldError by remember { mutableStateOf<String?>(null) }

    fun attemptCreateAccount() {
        // Repeats the button's enabled check, so a press that lands while isBusy is true cannot
        // submit a second time.
        if (isBusy) return
        val trimmedEmail = email.trim()
        emailFieldError = when {
            // Blank input is caught before the format check, so "   " trims to "" and gets the
            // "Enter an email address." message rather than the invalid-address one.
            trimmedEmail.isEmpty() -> "Enter an email address."
            !CredentialRules.isValidEmail(trimmedEmail) -> "Enter a valid email address."
            else -> null
        }
        // The when has no else branch and is used as a value, so it compiles only while null and
        // these three cases cover every result of passwordIssue; a new PasswordIssue case needs
        // its own message here.
        passwordFieldError = when (CredentialRules.passwordIssue(password)) {
            null -> null
            PasswordIssue.Required -> "Enter a password."
            PasswordIssue.TooShort -> "Use at least 8 characters."
            PasswordIssue.NeedsLetterAndNumber -> "Use at least one letter and one number."
        }
        // Reads the two errors just assigned in this call, so the callback only fires when both
        // checks passed on this attempt.
        if (emailFieldError == null && passwordFieldError == null) {
            onCreateAccount(trimmedEmail, password)
        }
    }

    // Background is applied before windowInsetsPadding, so the page color also fills the area
    // behind the system bars while the content stays inside them.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(PageBackground)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // It is the first child of the Box, so it is drawn behind the scrolling column; it stays
        // fixed at the bottom at 155dp tall and does not scroll.
        BotanicalBackground(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(155.dp),
        )

        // The scroll modifier comes before the paddings, so the padding scrolls with the content.
        // The two padding calls add up: 22dp on each side, 8dp on top and 24dp at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 0.dp)
                .padding(top = 8.dp, bottom = 24.dp),
        ) {
            NisaBackButton(onBack)

            // The heading semantics let accessibility services jump to this title when moving by
            // headings.
            Text(
                text = stringResource(R.string.sign_up_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { heading() },
                color = DarkText,
                fontSize = 24.sp,
                lineHeight = 29.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = stringResource(R.string.sign_up_subtitle),
                modifier = Modifier.fillMaxWidth(),
                color = MutedText,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(22.dp))

            // Shares the isBusy gate with the create button, so neither sign-up path can start
            // while one is already running.
            SignUpSocialButton(
                label = stringResource(R.string.sign_up_continue_google),
                icon = {
                    Text(text = "G", color = Color(0xFF4285F4), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                },
                onClick = onContinueWithGoogle,
                enabled = !isBusy,
            )

            Spacer(Modifier.height(19.dp))

            // Both dividers have weight 1f, so they split the width left over after the padded
            // "or" text equally on each side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f), color = FieldBorder)
                Text(
                    text = stringResource(R.string.sign_up_or),
                    modifier = Modifier.padding(horizontal = 15.dp),
                    color = MutedText,
                    fontSize = 12.sp,
                )
                HorizontalDivider(modifier = Modifier.weight(1f), color = FieldBorder)
            }

            Spacer(Modifier.height(17.dp))

            // Typing clears the email error at once, and it only comes back on the next attempt.
            // supportingText gets a lambda only while an error exists and null otherwise.
            OutlinedTextField(
                value = email,
                onValueChange = {
                    email = it
                    emailFieldError = null
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                singleLine = true,
                isError = emailFieldError != null,
                supportingText = emailFieldError?.let { { Text(text = it, fontSize = 11.sp) } },
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                placeholder = { Text(text = stringResource(R.string.sign_up_email_placeholder)) },
                leadingIcon = { SignUpLineIcon("email") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                ),
                shape = RoundedCornerShape(14.dp),
                colors = signUpFieldColors(),
            )

            Spacer(Modifier.height(10.dp))

            // Uses the same clear-on-edit and error-slot pattern as the email field, plus a
            // show/hide toggle that switches how the characters are displayed.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    passwordFieldError = null
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                singleLine = true,
                isError = passwordFieldError != null,
                supportingText = passwordFieldError?.let { { Text(text = it, fontSize = 11.sp) } },
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                placeholder = { Text(text = stringResource(R.string.sign_up_password_placeholder)) },
                leadingIcon = { SignUpLineIcon("lock") },
                visualTransformation = if (passwordVisible) {
                    // Shows the password as plain text while passwordVisible is true.
                    VisualTransformation.None
                } else {
                    // Masks every character; a new transformation instance is built on each
                    // recomposition while the password is hidden.
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                ),
                trailingIcon = {
                    TextButton(onClick = { passwordVisible = !passwordVisible }) {
                        // The label names the action a tap will perform: the hide string while the
                        // text is visible, and the show string while it is masked.
                        Text(
                            text = stringResource(
                                if (passwordVisible) R.string.sign_up_password_hide
                                else R.string.sign_up_password_show,
                            ),
                            color = primary,
                            fontSize = 12.sp,
                        )
                    }
                },
                shape = RoundedCornerShape(14.dp),
                colors = signUpFieldColors(),
            )

            // This message comes from the caller, not from local validation. Editing a field does
            // not remove it, so it stays until the caller passes null.
            if (formError != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = formError,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFB3261E),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }

            Spacer(Modifier.height(18.dp))

            // The disabled colors keep the label white on primary at 0.45 alpha, so the button
            // stays readable while isBusy is true.
            Button(
                onClick = ::attemptCreateAccount,
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    disabledContainerColor = primary.copy(alpha = 0.45f),
                    disabledContentColor = Color.White,
                ),
            ) {
                Text(
                    text = stringResource(R.string.sign_up_create_account),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(13.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The trailing space separates this text from the log-in link that follows in the
                // row.
                Text(
                    text = stringResource(R.string.sign_up_have_account) + " ",
                    color = MutedText,
                    fontSize = 13.sp,
                )
                // Because padding is applied after clickable, the touch area includes the 8dp of
                // vertical padding above and below the text.
                Text(
                    text = stringResource(R.string.sign_up_log_in),
                    modifier = Modifier
                        .clickable(onClick = onLogIn)
                        .padding(vertical = 8.dp),
                    color = primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Extends the scrollable content by 85dp, plus the 24dp bottom padding, so the last
            // row can be scrolled above the bottom strip where the 155dp backdrop is drawn.
            Spacer(Modifier.height(85.dp))
        }
    }
}

/**
 * The icon and label sit in one full-width Box. The label is centered across the whole button
 * whatever the icon's width, and the icon is pinned on its own at the start edge.
 */
@Composable
fun SignUpSocialButton(
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(13.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = DarkText,
        ),
        border = BorderStroke(1.dp, FieldBorder),
        contentPadding = PaddingValues(horizontal = 15.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier.align(Alignment.CenterStart),
                contentAlignment = Alignment.Center,
            ) {
                icon()
            }
            Text(text = label, color = DarkText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * kind picks the shape; any string other than "email", "lock" or "phone" draws nothing but still
 * takes up 21dp. Only "phone" uses primary; the others use MutedText. All coordinates are
 * fractions of the canvas, so the shapes scale with it. At density 2 the canvas is 42px and the
 * stroke is 4px, so the email outline starts at (3.36, 8.82) and measures 35.28 by 24.78.
 */
@Composable
fun SignUpLineIcon(kind: String) {
    Canvas(modifier = Modifier.size(21.dp)) {
        val strokeWidth = 2.dp.toPx()
        val lineColor = if (kind == "phone") primary else MutedText
        when (kind) {
            "email" -> {
                drawRoundRect(
                    color = lineColor,
                    topLeft = Offset(size.width * 0.08f, size.height * 0.21f),
                    size = Size(size.width * 0.84f, size.height * 0.59f),
                    cornerRadius = CornerRadius(strokeWidth, strokeWidth),
                    style = Stroke(width = strokeWidth),
                )
                // The flap is an open V from near the envelope's top corners down to its middle at
                // 53% of the height, with rounded stroke ends.
                val path = Path().apply {
                    moveTo(size.width * 0.1f, size.height * 0.25f)
                    lineTo(size.width * 0.5f, size.height * 0.53f)
                    lineTo(size.width * 0.9f, size.height * 0.25f)
                }
                drawPath(path, lineColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
            }
            "lock" -> {
                // The lock body covers the lower part of the canvas, from 44% to 91% of the
                // height.
                drawRoundRect(
                    color = lineColor,
                    topLeft = Offset(size.width * 0.18f, size.height * 0.44f),
                    size = Size(size.width * 0.64f, size.height * 0.47f),
                    cornerRadius = CornerRadius(strokeWidth, strokeWidth),
                    style = Stroke(width = strokeWidth),
                )
                // The arc runs from 180 to 360 degrees, which is the upper half of an oval
                // spanning 11% to 73% of the height. That half ends at the oval's middle, at 42%
                // of the height, just above the body's top edge at 44%.
                drawArc(
                    color = lineColor,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(size.width * 0.31f, size.height * 0.11f),
                    size = Size(size.width * 0.38f, size.height * 0.62f),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
            }
            "phone" -> {
                // The handset is one closed outline of straight segments and two cubic curves; it
                // is stroked, not filled.
                val path = Path().apply {
                    moveTo(size.width * 0.25f, size.height * 0.12f)
                    lineTo(size.width * 0.11f, size.height * 0.26f)
                    cubicTo(
                        size.width * 0.10f, size.height * 0.55f,
                        size.width * 0.45f, size.height * 0.90f,
                        size.width * 0.74f, size.height * 0.90f,
                    )
                    lineTo(size.width * 0.89f, size.height * 0.75f)
                    lineTo(size.width * 0.69f, size.height * 0.57f)
                    lineTo(size.width * 0.56f, size.height * 0.69f)
                    cubicTo(
                        size.width * 0.43f, size.height * 0.63f,
                        size.width * 0.35f, size.height * 0.55f,
                        size.width * 0.30f, size.height * 0.43f,
                    )
                    lineTo(size.width * 0.42f, size.height * 0.31f)
                    close()
                }
                drawPath(path, lineColor, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
            }
        }
    }
}

/**
 * Draws two filled waves first, then two stems with four leaves each, one stem on each side. Later
 * draws cover earlier ones, so the leaves sit on the waves. Every coordinate is a fraction of the
 * canvas size, so the art stretches with the width passed in.
 */
@Composable
fun BotanicalBackground(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val lightLeaf = PaleGreen
        val midLeaf = Color(0xFFD4E6CE)
        val darkLeaf = Color(0xFFB8D5AF)
        val stem = Color(0xFFB1CEAA)

        // Each wave runs along a cubic curve and then closes through the bottom corners, so the
        // whole area under the curve is filled. wave2 starts lower and is drawn second, so it
        // covers part of wave1.
        val wave1 = Path().apply {
            moveTo(0f, size.height * 0.60f)
            cubicTo(size.width * 0.28f, size.height * 0.36f, size.width * 0.59f, size.height * 0.81f, size.width, size.height * 0.47f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(wave1, Color(0xFFF0F7ED))
        val wave2 = Path().apply {
            moveTo(0f, size.height * 0.82f)
            cubicTo(size.width * 0.36f, size.height * 0.60f, size.width * 0.65f, size.height * 0.97f, size.width, size.height * 0.67f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(wave2, lightLeaf)

        // Draws an oval centered on (x, y) and rotates it about that same point, so the angle
        // tilts the leaf in place without moving its center.
        fun leaf(x: Float, y: Float, w: Float, h: Float, angle: Float, color: Color) {
            withTransform({ rotate(degrees = angle, pivot = Offset(x, y)) }) {
                drawOval(color = color, topLeft = Offset(x - w / 2f, y - h / 2f), size = Size(w, h))
            }
        }

        // The left stem rises from the bottom edge to 23% of the height, and its four leaves get
        // smaller toward the top.
        drawLine(stem, Offset(size.width * 0.015f, size.height), Offset(size.width * 0.18f, size.height * 0.23f), 2.5.dp.toPx(), StrokeCap.Round)
        leaf(size.width * 0.055f, size.height * 0.76f, size.width * 0.14f, size.height * 0.13f, -35f, midLeaf)
        leaf(size.width * 0.105f, size.height * 0.60f, size.width * 0.15f, size.height * 0.13f, 35f, darkLeaf)
        leaf(size.width * 0.132f, size.height * 0.42f, size.width * 0.13f, size.height * 0.12f, -32f, midLeaf)
        leaf(size.width * 0.19f, size.height * 0.27f, size.width * 0.11f, size.height * 0.11f, -55f, darkLeaf)

        // The right stem roughly mirrors the left: its x fractions sit near one minus the left
        // ones, and most of its leaf angles have the opposite sign.
        drawLine(stem, Offset(size.width * 0.99f, size.height), Offset(size.width * 0.82f, size.height * 0.21f), 2.5.dp.toPx(), StrokeCap.Round)
        leaf(size.width * 0.94f, size.height * 0.76f, size.width * 0.15f, size.height * 0.13f, 35f, darkLeaf)
        leaf(size.width * 0.90f, size.height * 0.59f, size.width * 0.15f, size.height * 0.13f, -35f, midLeaf)
        leaf(size.width * 0.85f, size.height * 0.43f, size.width * 0.14f, size.height * 0.12f, 35f, darkLeaf)
        leaf(size.width * 0.81f, size.height * 0.25f, size.width * 0.11f, size.height * 0.11f, 55f, midLeaf)
    }
}

/**
 * Both text fields use this call, so their border, cursor and white container colors stay in step.
 */
@Composable
fun signUpFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = primary,
    unfocusedBorderColor = FieldBorder,
    cursorColor = primary,
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
)

/**
 * Only onBack is given, so the preview shows the idle state: not busy, no form error and an empty
 * form.
 */
@Preview(showBackground = true)
@Composable
private fun SignUpOptionsScreenPreview() {
    CaldaTiaTheme {
        SignUpOptionsScreen(onBack = {})
    }
}
