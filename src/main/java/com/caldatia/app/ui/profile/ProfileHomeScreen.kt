/*
 * Draws the profile home screen, with a round avatar, photo actions, the preferred name, optional
 * contact text and an optional diagnostics link. The whole layout is the content lambda of
 * ProfilePhotoFlow, which supplies openPicker to the Change Photo button. The screen keeps no
 * state of its own: the image, message, name and contact come from the caller, and each tap only
 * invokes the matching callback. The outer column fills the screen inside the system bars, and the
 * inner column scrolls the content.
 */
package com.caldatia.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldatia.app.ui.navigation.NisaBackButton

/**
 * Palette shared by this screen: Green for the primary button, avatar initial and link; Dark and
 * Muted for text; SoftGreen as the avatar fill; Background behind the whole screen.
 */
private val Green = Color(0xFF08A65B)
private val Dark = Color(0xFF09283B)
private val Muted = Color(0xFF667B8E)
private val Border = Color(0xFFE3EBE7)
private val SoftGreen = Color(0xFFE8F8EF)
private val Background = Color(0xFFFFFEFB)

/**
 * Content for the remove action, drawn in the same red that the photo message uses below.
 */
private val removePhotoLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Remove Photo", fontWeight = FontWeight.SemiBold, color = Color(0xFFB3261E)
    )
}

/**
 * Content for the primary button, which takes its white text color from the Button's colors rather
 * than setting one here.
 */
private val changePhotoLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Change Photo", fontWeight = FontWeight.SemiBold
    )
}

/**
 * photoMessage and onOpenDiagnostics default to null, and their rows are hidden unless the caller
 * supplies them.
 */
@Composable
fun ProfileHomeScreen(
    preferredName: String,
    contact: String?,
    profileImage: ImageBitmap?,
    photoMessage: String? = null,
    onSavePhoto: (ByteArray) -> Unit,
    onRemovePhoto: () -> Unit,
    onPhotoUnreadable: () -> Unit,
    onBack: () -> Unit,
    onOpenDiagnostics: (() -> Unit)? = null,
) {
    // ProfilePhotoFlow owns the photo picker and hands the chosen photo to onSavePhoto.
    ProfilePhotoFlow(onPhotoChosen = onSavePhoto, onUnreadable = onPhotoUnreadable) { openPicker ->

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this column all the height the outer column has left, so verticalScroll
        // has a bounded viewport. Because padding comes after verticalScroll, the padding scrolls
        // together with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // align(Alignment.Start) overrides this column's centered alignment, so only the back
        // button sits at the left edge.
        NisaBackButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.Start),
        )
        Text(
            text = "Profile",
            modifier = Modifier.fillMaxWidth(),
            color = Dark,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(18.dp))

        // Because clip comes before background and border, the SoftGreen fill stays inside the
        // circle. ContentScale.Crop fills the 88dp circle without leaving empty bands.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(SoftGreen)
                .border(1.dp, Color(0xFFD4EADF), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (profileImage != null) {
                Image(
                    bitmap = profileImage,
                    contentDescription = "Profile photo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // take(1) returns an empty string for an empty name, which counts as blank, so "N"
                // is shown. For example, "maya" gives "M", and a name starting with a space gives
                // " ", which also falls back to "N".
                val initial = preferredName.take(1).uppercase()
                Text(
                    text = if (initial.isBlank()) "N" else initial,
                    color = Green,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // openPicker is the action ProfilePhotoFlow hands to this lambda; a chosen photo comes
        // back through onSavePhoto as bytes.
        Button(
            onClick = openPicker,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
            content = changePhotoLabel,
        )
        // Remove is offered only while an image is shown, so with no photo the only action is
        // Change Photo.
        if (profileImage != null) {
            TextButton(
                onClick = onRemovePhoto,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                content = removePhotoLabel,
            )
        }
        // A null or blank message hides both the spacer and the text, which keeps the gap above
        // the name unchanged.
        if (!photoMessage.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(text = photoMessage, color = Color(0xFFB3261E), fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = preferredName,
            modifier = Modifier.fillMaxWidth(),
            color = Dark,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 28.sp,
        )
        // Like the photo message, a null or blank contact leaves out both its spacer and its text.
        if (!contact.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = contact,
                modifier = Modifier.fillMaxWidth(),
                color = Muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }

        // The link is shown only when a handler is passed in. It is a clickable Text rather than a
        // Button, so it has no 48dp minimum height.
        if (onOpenDiagnostics != null) {
            Spacer(Modifier.height(18.dp))
            Text(
                text = "Boot diagnostics",
                modifier = Modifier.clickable { onOpenDiagnostics() },
                color = Green,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        }
    }

    } // ProfilePhotoFlow
}
