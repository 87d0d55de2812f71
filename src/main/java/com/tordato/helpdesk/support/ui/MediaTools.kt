/*
 * Decodes an image file into Compose state for previews, off the main thread. Downsampling is by
 * powers of two, so the longer side ends at or below maxSide. The state starts null and restarts
 * when the file path changes. It stays null if the file is missing or decoding fails.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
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

/**
 * File work for the chat's attachments: recognising pictures by name, the network check for
 * automatic downloads, and the copies, thumbnails and JPEGs written into a work directory. The
 * file work runs on the IO dispatcher; a failure gives null (compressImage gives the original).
 */
object MediaTools {
    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    /** True for a name whose extension is a picture's, e.g. "IMG_1.JPG". */
    fun isImage(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in imageExtensions

    /** True when the active network is not metered (Wi-Fi, Ethernet). */
    fun isUnmetered(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Copies a picked document into [dir] under its display name (made unique); null on failure. */
    suspend fun copyToCache(context: Context, uri: Uri, dir: File): File? = withContext(Dispatchers.IO) {
        runCatching {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                ?: uri.lastPathSegment?.substringAfterLast('/')
                ?: "file"
            val out = File(File(dir, UUID.randomUUID().toString()).apply { mkdirs() }, name.replace('/', '_'))
            context.contentResolver.openInputStream(uri)!!.use { input -> out.outputStream().use { input.copyTo(it) } }
            out
        }.getOrNull()
    }

    /** The video's first frame as a JPEG in [dir], or null when no frame can be read. */
    suspend fun videoThumbnail(video: File, dir: File): File? = withContext(Dispatchers.IO) {
        runCatching {
            val mmr = MediaMetadataRetriever()
            val frame = try {
                mmr.setDataSource(video.absolutePath)
                mmr.getFrameAtTime(0)
            } finally {
                mmr.release()
            } ?: return@runCatching null
            writeJpeg(frame, File(dir, "${video.nameWithoutExtension}_preview.jpg"), 85)
        }.getOrNull()
    }

    /** Writes a camera bitmap into [dir] as a JPEG. */
    suspend fun saveBitmap(bitmap: Bitmap, dir: File): File? = withContext(Dispatchers.IO) {
        runCatching { writeJpeg(bitmap, File(dir, "camera_${System.currentTimeMillis()}.jpg"), 92) }.getOrNull()
    }

    /**
     * A JPEG copy of the picture in [dir] whose long side is at most 1600 px; the original file
     * when it cannot be decoded.
     */
    suspend fun compressImage(file: File, dir: File): File = withContext(Dispatchers.IO) {
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val side = max(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
            var sample = 1
            while (side / (sample * 2) >= MAX_SIDE) sample *= 2
            var bmp = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })!!
            val long = max(bmp.width, bmp.height)
            if (long > MAX_SIDE) {
                val scale = MAX_SIDE.toFloat() / long
                bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                    (bmp.height * scale).toInt().coerceAtLeast(1), true)
            }
            writeJpeg(bmp, File(dir, "${file.nameWithoutExtension}_${System.currentTimeMillis()}.jpg"), 85)
        }.getOrElse { file }
    }

    private fun writeJpeg(bitmap: Bitmap, out: File, quality: Int): File {
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return out
    }

    private const val MAX_SIDE = 1600
}
