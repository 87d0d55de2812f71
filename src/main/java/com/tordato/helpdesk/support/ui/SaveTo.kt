/*
 * Copies a file's bytes into a content URI. A failure or a null output stream is silently ignored.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.net.Uri
import java.io.File

internal suspend fun saveTo(context: Context, uri: Uri, src: File) {
    runCatching {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            src.inputStream().use { it.copyTo(out) }
        }
    }
}
