/*
 * Decodes an image file into Compose state for previews, off the main thread. Downsampling is by
 * powers of two, so the longer side ends at or below maxSide. The state starts null and restarts
 * when the file path changes. It stays null if the file is missing or decoding fails.
 */
package com.tordato.helpdesk.support.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

/** Декодирует файл в [ImageBitmap] на IO, уменьшая большую сторону примерно до [maxSide]. */
@Composable
fun rememberPreview(file: File?, maxSide: Int = 1024): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, key1 = file?.absolutePath) {
        // A null or missing file yields a null preview without any IO.
        if (file?.exists() != true) {
            value = null
            return@produceState
        }
        value = withContext(Dispatchers.IO) {
            // Any decode exception becomes a null preview.
            runCatching {
                val bounds =
                    BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                // Keeps the side positive when the bounds cannot be read, so the loop stops at
                // sample 1.
                val side = max(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
                var sample = 1
                // Example: side 4000 and maxSide 1024 give 2000, then 1000, so sample is 4.
                while (side / sample > maxSide) sample *= 2
                BitmapFactory.decodeFile(
                    file.absolutePath,
                    BitmapFactory.Options().apply {
                        inSampleSize = sample
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                        inScaled = false
                    },
                )?.asImageBitmap()
            }.getOrNull()
        }
    }
