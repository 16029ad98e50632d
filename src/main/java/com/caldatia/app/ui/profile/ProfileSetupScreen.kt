/*
 * Renders the first onboarding step's profile form and connects it to a view model.
 * ProfileSetupScreen collects the view model's UI state, gets the photo bitmap from the stored
 * path and revision, and passes state fields and view-model callbacks to the stateless
 * ProfileSetupContent, which the preview also drives with fixed values. Photo picking goes through
 * ProfilePhotoFlow: it supplies the open-picker lambda used as onAddPhoto and reports confirmed
 * crops or unreadable photos back to the view model. Continuing takes two steps: the button calls
 * submit, and navigation happens only when the view model's finished flow emits.
 */
package com.caldatia.app.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.caldatia.app.ui.navigation.NisaBackButton
import com.caldatia.app.ui.theme.CaldaTiaTheme

/**
 * Palette shared by ProfileSetupContent and GenderOption; ProfileError colours both the inline
 * name error and the form-level error.
 */
private val ProfileGreen = Color(0xFF0B9B5B)
private val ProfileText = Color(0xFF102A43)
private val ProfileMuted = Color(0xFF64748B)
private val ProfileBorder = Color(0xFFD9E2E7)
private val ProfileSoftGreen = Color(0xFFF0FAF5)
private val ProfileError = Color(0xFFB3261E)

/**
 * Typed as a RowScope extension because Button's content slot is a RowScope lambda; it is declared
 * once here and passed as the button's content below.
 */
private val continueLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Continue  →",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The text field shows this placeholder only while preferredName is empty.
 */
private val preferredNamePlaceholder: @Composable () -> Unit = {
    Text("Preferred name", color = Color(0xFF94A3B8))
}

/** First onboarding step; collects preferred name + optional photo/gender. */
@Composable
fun ProfileSetupScreen(
    onBack: () -> Unit,
    onContinue: () -> Unit,
    viewModel: ProfileSetupViewModel,
) {
    // Collection pauses while the lifecycle is below STARTED, and every new state recomposes the
    // screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Both photoPath and photoRevision are passed, so a change in revision alone reaches
    // rememberProfileImage even when the path is unchanged.
    val photo = rememberProfileImage(state.photoPath, state.photoRevision)
    // Keyed on the view model, so collection restarts only if a different instance is passed.
    // Every emission of finished calls onContinue, which means navigation follows that flow and
    // not the button click.
    LaunchedEffect(viewModel) {
        viewModel.finished.collect { onContinue() }
    }

    // The trailing lambda receives openPhotoPicker from ProfilePhotoFlow and passes it down as
    // onAddPhoto, so tapping the avatar starts the pick-and-crop flow.
    ProfilePhotoFlow(
        onPhotoChosen = viewModel::onCropConfirmed,
        onUnreadable = viewModel::onPhotoUnreadable,
    ) { openPhotoPicker ->
        ProfileSetupContent(
            preferredName = state.preferredName,
            nameError = state.nameError,
            gender = state.gender,
            photo = photo,
            isSaving = state.isSaving,
            formError = state.formError,
            onBack = onBack,
            onPreferredNameChange = viewModel::onPreferredNameChange,
            onGenderChange = viewModel::onGenderChange,
            onAddPhoto = openPhotoPicker,
            onContinue = viewModel::submit,
        )
    }
}

/**
 * Holds no state of its own: every value comes in as a parameter and every user action goes out
 * through a callback. This lets the preview render it without a view model.
 */
@Composable
@Suppress("UnusedParameter")
internal fun ProfileSetupContent(
    preferredName: String,
    nameError: String?,
    gender: String?,
    photo: ImageBitmap?,
    isSaving: Boolean,
    formError: String?,
    onBack: () -> Unit,
    onPreferredNameChange: (String) -> Unit,
    onGenderChange: (String) -> Unit,
    onAddPhoto: () -> Unit,
    onContinue: () -> Unit,
) {
        // Background is drawn before the system-bar insets padding, so it fills behind the bars
        // while the content stays clear of them. The 24dp horizontal padding is applied inside the
        // insets.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFFFFEFA))
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NisaBackButton(onClick = onBack, tint = ProfileText)
                Spacer(Modifier.width(8.dp))
                // Progress is fixed at one third. weight(1f) gives the bar whatever row width is
                // left after the back button and the 8dp spacer.
                LinearProgressIndicator(
                    progress = { 1f / 3f },
                    modifier = Modifier
                        .weight(1f)
                        .height(5.dp),
                    color = ProfileGreen,
                    trackColor = Color(0xFFE5E9EC),
                )
            }

            Spacer(Modifier.height(14.dp))
            Text("Set up your profile", color = ProfileText, fontSize = 25.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp)
            Text("Let’s personalize your experience.", color = ProfileMuted, fontSize = 14.sp)

            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // clickable comes after size, so the whole 64dp circle is the tap target for
                // adding or changing the photo.
                Surface(
                    modifier = Modifier
                        .size(64.dp)
                        .clickable(onClick = onAddPhoto),
                    shape = CircleShape,
                    color = Color(0xFFF1F5F4),
                ) {
                    // ContentScale.Crop fills the circle without distorting the image. With no
                    // photo, a plus sign is centred instead, and the caption below switches
                    // between "Add photo" and "Change photo" on the same null check.
                    if (photo != null) {
                        Image(
                            bitmap = photo,
                            contentDescription = "Profile photo",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(contentAlignment = Alignment.Center) {
                            Text("＋", color = ProfileMuted, fontSize = 26.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (photo == null) "Add photo" else "Change photo",
                    color = ProfileMuted,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(13.dp))
            Text("What should we call you?", color = ProfileText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // nameError drives both the red error outline here and the helper text below, which
            // shows the error message in place of the default hint. Words capitalization only
            // suggests capitals to the keyboard and does not change the text itself.
            OutlinedTextField(
                value = preferredName,
                onValueChange = onPreferredNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = preferredNamePlaceholder,
                isError = nameError != null,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = ProfileGreen,
                    unfocusedBorderColor = ProfileBorder,
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                ),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = nameError ?: "We’ll use this name throughout the app.",
                color = if (nameError != null) ProfileError else ProfileMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )

            Spacer(Modifier.height(14.dp))
            Text("Gender (optional)", color = ProfileText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection compares gender with the literal strings sent through onGenderChange,
                // so a null gender, or any other value, leaves no option highlighted. The third
                // option gets weight 1.25 for its two-line label. For example, at 360dp width: 360
                // − 48 padding − 16 spacing = 296dp, 296 / 3.25 ≈ 91dp each for Male and Female,
                // and ≈ 114dp for the third option.
                GenderOption("Male", gender == "male", { onGenderChange("male") }, Modifier.weight(1f))
                GenderOption("Female", gender == "female", { onGenderChange("female") }, Modifier.weight(1f))
                GenderOption("Prefer not\nto say", gender == "prefer_not", { onGenderChange("prefer_not") }, Modifier.weight(1.25f))
            }

            // The fixed 14dp keeps a minimum gap when space is tight, and the weighted spacer
            // after it takes any remaining height. Together they push the error text and the
            // button to the bottom of the column.
            Spacer(Modifier.height(14.dp))
            Spacer(Modifier.weight(1f))

            // The form-level error is shown just above the button, separate from the name field's
            // inline error.
            if (formError != null) {
                Text(formError, color = ProfileError, fontSize = 12.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
            }
            // Disabled while isSaving is true, so repeated taps cannot call submit again during a
            // save. The disabled colours keep white text on a 45%-alpha green.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !isSaving,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfileGreen,
                    contentColor = Color.White,
                    disabledContainerColor = ProfileGreen.copy(alpha = 0.45f),
                    disabledContentColor = Color.White,
                ),
                content = continueLabel,
            )
            Spacer(Modifier.height(16.dp))
        }
}

/**
 * A selected option gets a solid green fill with no border; an unselected one is white with a 1dp
 * border. The 48dp height fits the two-line label at a 14sp line height.
 */
@Composable
private fun GenderOption(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier
            .height(48.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) ProfileGreen else Color.White,
        border = if (selected) null else BorderStroke(1.dp, ProfileBorder),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = if (selected) Color.White else ProfileText,
                fontSize = 12.sp,
                lineHeight = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Renders the empty initial form at a 360×800dp phone size, with no-op callbacks and no view
 * model.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFAFAFA, widthDp = 360, heightDp = 800)
@Composable
private fun ProfileSetupScreenPreview() {
    CaldaTiaTheme {
        ProfileSetupContent(
            preferredName = "",
            nameError = null,
            gender = null,
            photo = null,
            isSaving = false,
            formError = null,
            onBack = {},
            onPreferredNameChange = {},
            onGenderChange = {},
            onAddPhoto = {},
            onContinue = {},
        )
    }
}
