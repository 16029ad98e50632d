/*
 * Lets the user pick an image, crop it to a square and receive it as JPEG bytes. It also loads a
 * stored photo back for display. The picked bitmap lives in one state variable: while it is null
 * the caller's content shows. Once a decode succeeds, the crop screen replaces the content until
 * the user confirms or cancels, and both clear the bitmap. Decoding runs on the IO dispatcher with
 * a sample size from ProfilePhotoSampling. One ProfilePhotoCrop.frame call serves drawing,
 * gestures and the final cut, and failures are logged with only the exception class name.
 */
package com.caldatia.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.caldatia.app.domain.profile.ProfilePhotoCrop
import com.caldatia.app.domain.profile.ProfilePhotoDiagnostics
import com.caldatia.app.domain.profile.ProfilePhotoSampling
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

private const val TAG = "ProfilePhoto"

/** Edge of the square JPEG that a confirmed crop produces. */
private const val OUTPUT_EDGE = 512

private val usePhotoLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Use photo", fontWeight = FontWeight.Bold
    )
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel", fontWeight = FontWeight.SemiBold, color = Color.White
    )
}

/**
 * Photo picker and square crop around [content], which gets the action that opens the picker.
 * A picked image is decoded down-sampled and shown in a crop viewport (pinch to zoom, drag to
 * move); "Use photo" hands the cropped JPEG to [onPhotoChosen]. An image that can't be decoded
 * reaches [onUnreadable]; cancelling the picker or the crop changes nothing.
 */
@Composable
fun ProfilePhotoFlow(
    onPhotoChosen: (ByteArray) -> Unit,
    onUnreadable: () -> Unit,
    content: @Composable (openPicker: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held with remember, not rememberSaveable, so recreating the activity drops a pending crop
    // and shows the content again.
    var picked by remember { mutableStateOf<Bitmap?>(null) }
    // A null uri means the picker closed without a choice, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Decoding happens off the main thread. The result is applied back in the
            // composition's scope, either as the crop source or as an onUnreadable call that
            // leaves picked null.
            val bitmap = withContext(Dispatchers.IO) { decodeSampled(context, uri) }
            if (bitmap == null) onUnreadable() else picked = bitmap
        }
    }
    val source = picked
    if (source == null) {
        content {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    } else {
        // onUse clears picked before handing over the bytes, so the content is back on screen
        // whatever onPhotoChosen does.
        PhotoCrop(
            source = source,
            onUse = { jpeg ->
                picked = null
                onPhotoChosen(jpeg)
            },
            onCancel = { picked = null },
        )
    }
}

/** Loads the stored profile photo at [path]; a new [revision] reloads the same path. */
@Composable
fun rememberProfileImage(path: String?, revision: Int): ImageBitmap? {
    // produceState restarts whenever path or revision changes, so bumping revision rereads a file
    // that was overwritten at the same path. A null path, or a file that decodeFile cannot read,
    // yields null.
    val image by produceState<ImageBitmap?>(initialValue = null, path, revision) {
        value = path?.let {
            withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it)?.asImageBitmap() }
        }
    }
    return image
}

@Composable
private fun PhotoCrop(
    source: Bitmap,
    onUse: (ByteArray) -> Unit,
    onCancel: () -> Unit,
) {
    val image = remember(source) { source.asImageBitmap() }
    // Width of the square viewport in pixels. It stays 0 until the first layout, and every frame
    // computed before that uses 0.
    var viewSize by remember { mutableFloatStateOf(0f) }
    // Pan is measured from the centred position. A frame's pan equals imageLeft minus half the
    // free space, so a pan of 0 means the image is centred.
    var scale by remember { mutableFloatStateOf(ProfilePhotoCrop.MIN_SCALE) }
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    // Reads the current state each time it is called. Drawing and "Use photo" therefore cut
    // exactly what is on screen.
    fun frame() = ProfilePhotoCrop.frame(source.width, source.height, viewSize, scale, panX, panY)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) keeps the canvas square, so the width taken in onSizeChanged serves as
        // the height too.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clipToBounds()
                .onSizeChanged { viewSize = it.width.toFloat() }
                .pointerInput(source) {
                    // Each zoom multiplies the scale, which is then clamped to the crop bounds.
                    // The gesture's centroid and rotation are ignored.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(ProfilePhotoCrop.MIN_SCALE, ProfilePhotoCrop.MAX_SCALE)
                        // The pan is kept as the frame clamps it, so dragging past an edge
                        // doesn't build up.
                        val moved = ProfilePhotoCrop.frame(
                            source.width, source.height, viewSize, scale, panX + pan.x, panY + pan.y,
                        )
                        // For example, with a viewSize of 1000, a displayedWidth of 1200 and an
                        // imageLeft of -100, panX becomes -100 - (1000 - 1200) / 2 = 0.
                        panX = moved.imageLeft - (viewSize - moved.displayedWidth) / 2f
                        panY = moved.imageTop - (viewSize - moved.displayedHeight) / 2f
                    }
                },
        ) {
            val frame = frame()
            drawImage(
                image = image,
                dstOffset = IntOffset(frame.imageLeft.roundToInt(), frame.imageTop.roundToInt()),
                dstSize = IntSize(frame.displayedWidth.roundToInt(), frame.displayedHeight.roundToInt()),
            )
        }
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                content = cancelLabel,
            )
            // If cropToJpeg returns null, onUse is not called and the crop screen stays open.
            Button(
                onClick = { cropToJpeg(source, frame())?.let(onUse) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                content = usePhotoLabel,
            )
        }
    }
}

/**
 * Decodes in two passes over two separate streams. The first reads only the bounds that sampleSize
 * needs, and the second decodes the pixels with that sample size. Any exception is logged and
 * turns into null.
 */
private fun decodeSampled(context: Context, uri: Uri): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val options = BitmapFactory.Options().apply {
        inSampleSize = ProfilePhotoSampling.sampleSize(bounds.outWidth, bounds.outHeight)
    }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
}.onFailure { Log.w(TAG, ProfilePhotoDiagnostics.line("decode", it.javaClass.simpleName)) }.getOrNull()

private fun cropToJpeg(source: Bitmap, frame: ProfilePhotoCrop.Frame): ByteArray? {
    // toInt truncates, so a source size of 799.7 cuts a 799-pixel square. A size of 0 or less
    // returns null before any bitmap is made.
    val size = frame.sourceSize.toInt()
    if (size <= 0) return null
    return runCatching {
        val square = Bitmap.createBitmap(source, frame.sourceLeft.toInt(), frame.sourceTop.toInt(), size, size)
        val scaled = Bitmap.createScaledBitmap(square, OUTPUT_EDGE, OUTPUT_EDGE, true)
        ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
    }.onFailure { Log.w(TAG, ProfilePhotoDiagnostics.line("crop", it.javaClass.simpleName)) }.getOrNull()
}
