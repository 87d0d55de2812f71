/*
 * Loads the chosen image on the IO dispatcher, then either gives the bitmap to the cropper or
 * reports that the photo could not be opened.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Аватар: загружаем битмап в фоне и отдаём его в кроппер.
suspend fun pickAvatar(
    context: Context, uri: Uri,
    error: MutableState<String?>, cropSource: MutableState<Bitmap?>,
) {
    val bmp = withContext(Dispatchers.IO) { loadAvatarSource(context, uri) }
    // On success, any earlier error is cleared before cropSource is set.
    if (bmp == null) error.value = "Не удалось открыть фото" else {
        error.value = null; cropSource.value = bmp
    }
}
