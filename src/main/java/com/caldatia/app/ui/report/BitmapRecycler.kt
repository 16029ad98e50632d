package com.caldatia.app.ui.report

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

/**
 * Recycles a page bitmap once the effect that shows it is disposed, unless it was
 * already recycled.
 */
class BitmapRecycler(private val image: Bitmap) : DisposableEffectResult {
    override fun dispose() {
        // The check lets dispose run more than once without recycling the same bitmap twice.
        if (!image.isRecycled) image.recycle()
    }
}
