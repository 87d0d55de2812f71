/*
 * Saves a bitmap into cacheDir and passes the single resulting file to onPhotosPicked; a failed
 * save returns without calling it.
 */
package com.tordato.helpdesk.support.ui

import android.graphics.Bitmap
import java.io.File

internal suspend fun savePhoto(
    bitmap: Bitmap,
    cacheDir: File,
    onPhotosPicked: (List<File>) -> Unit,
) {
    val file = MediaTools.saveBitmap(bitmap, cacheDir) ?: return
    onPhotosPicked(listOf(file))
}
