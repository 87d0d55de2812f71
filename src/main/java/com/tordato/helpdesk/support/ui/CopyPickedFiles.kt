/*
 * Copies each picked Uri into cacheDir and hands the copies to onSendFiles as a single FILE
 * message with empty text.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.net.Uri
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import java.io.File

internal suspend fun copyPickedFiles(
    uris: List<Uri>,
    onSendFiles: (List<OutFile>, MessageKind, String) -> Unit,
    context: Context,
    cacheDir: File,
) {
    // Uris whose copy yields null are dropped, and each surviving copy is tagged "original".
    val files =
        uris.mapNotNull { uri ->
            MediaTools.copyToCache(context, uri, cacheDir)
        }.map { file ->
            OutFile(file.absolutePath, "original")
        }
    // If uris is empty or every copy fails, nothing is sent.
    if (files.isNotEmpty()) {
        onSendFiles(files, MessageKind.FILE, "")
    }
}
