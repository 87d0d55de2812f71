/*
 * The device's recent photos and videos for the attach sheet, read from MediaStore once the media
 * permission is granted: newest first, at most RECENT items.
 */
package com.tordato.helpdesk.support.ui

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One gallery entry: its content URI, whether it is a video, and a video's length. */
data class GalleryItem(
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long = 0,
)

object Gallery {
    private const val RECENT = 90

    /** The permissions that reading the gallery needs on this API level. */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /** True when at least one of [permissions] is granted. */
    fun granted(context: Context): Boolean =
        permissions().any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** The newest images and videos, newest first; empty when the query fails. */
    suspend fun recent(context: Context): List<GalleryItem> = withContext(Dispatchers.IO) {
        val files = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
        )
        val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)"
        val args = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
        )
        runCatching {
            context.contentResolver.query(files, projection, selection, args,
                "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { c ->
                val items = ArrayList<GalleryItem>()
                while (items.size < RECENT && c.moveToNext()) {
                    val id = c.getLong(0)
                    val video = c.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    val base = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    items += GalleryItem(ContentUris.withAppendedId(base, id), video, if (video) c.getLong(2) else 0)
                }
                items
            }.orEmpty()
        }.getOrElse { emptyList() }
    }
}
