/*
 * Turns pinch and drag gestures into scale and offset for the avatar crop frame.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.cropGestures(
    scale: MutableFloatState, bw: Float, bh: Float, cropPx: MutableFloatState, offset: MutableState<Offset>
) {
    // Only pan and zoom are used; centroid and rotation are ignored.
    detectTransformGestures { _, pan, zoom, _ ->
        val ns = (scale.floatValue * zoom)
            .coerceIn(avatarCropperMinScale(bw, bh, cropPx), avatarCropperMinScale(bw, bh, cropPx) * 8f)
        scale.floatValue = ns
        // The offset is clamped against the new scale ns, so panning never leaves the image
        // outside the frame.
        offset.value = avatarCropperClamp(bw, bh, cropPx, offset.value + pan, ns)
    }
}
