/*
 * Copies picked gallery items into a cache directory, sends the videos through sendVideos, and
 * hands the photos to a callback.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import java.io.File

internal suspend fun sendPicked(
    picked: List<GalleryItem>,
    onPhotosPicked: (List<File>) -> Unit,
    context: Context,
    dir: File,
    onSendFiles: (List<OutFile>, MessageKind, String) -> Unit,
) {
    // Items whose copy returns null are dropped. The rest keep their order and their video flag.
    val media = picked.mapNotNull { item ->
        MediaTools.copyToCache(context, item.uri, dir)?.let { it to item.isVideo }
    }
    sendVideos(dir, onSendFiles, media.filter { (_, video) -> video }.map { it.first })
    val photos = media.filter { (_, video) -> !video }.map { it.first }
    if (photos.isNotEmpty()) onPhotosPicked(photos)
}
