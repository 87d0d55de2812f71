/*
 * The photo editor's crop, as fractions of the (rotated) picture, and its three modes.
 */
package com.tordato.helpdesk.support.ui

/** Crop edges as fractions of the picture's width and height; the default keeps the whole frame. */
data class CropRect(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
) {
    /** True when the crop keeps the whole frame. */
    val empty: Boolean get() = left <= 0f && top <= 0f && right >= 1f && bottom >= 1f
}

/** What the photo editor's touches do: nothing, move the crop edges, or draw. */
enum class EditMode { NONE, CROP, DRAW }
