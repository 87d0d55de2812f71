/*
 * Fits the image to a new square crop frame.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.math.max

internal fun resetCrop(side: Float, bw: Float, bh: Float, cropPx: MutableFloatState, scale: MutableFloatState, offset: MutableState<Offset>) {
    // Пересчитывать только при реальном изменении рамки
    if (cropPx.floatValue != side) {
        cropPx.floatValue = side
        // This is the cover scale. For example, side 300 with a 600x400 bitmap gives max(0.5,
        // 0.75) = 0.75, so the image is 450x300 and fills the square.
        scale.floatValue = max(side / bw, side / bh)
        offset.value = Offset.Zero
    }
}
