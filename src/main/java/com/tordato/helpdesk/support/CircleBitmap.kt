/*
 * Turns a profile's cached avatar file into a round bitmap. It decodes the file, centre-crops it
 * to a square the size of the shorter side, and paints that square as a circle through a clamped
 * shader. It returns null when there is no avatar or decoding fails.
 */
package com.tordato.helpdesk.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

fun Profile.circleBitmap(): Bitmap? {
    val file = avatar ?: return null
    val src = runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull() ?: return null
    // For a 300×200 image, size is 200 and the crop starts at x=50, y=0.
    val size = minOf(src.width, src.height)
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // centre-crop the source to a square before masking it to a circle
    val shader = BitmapShader(
        Bitmap.createBitmap(src, (src.width - size) / 2, (src.height - size) / 2, size, size),
        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP,
    )
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
    // Pixels outside the circle stay transparent in the ARGB_8888 output.
    Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint)
    return out
}
