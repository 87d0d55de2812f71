/*
 * Builds the suspend block that delivers photos to the chat. An editable photo is first rendered
 * into one file with its rotation, crop and strokes, and the trimmed caption is sent with it.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Отправка: при правках рендерит фото с ними и отдаёт файл(ы) чату с подписью и флагом HD. */
internal fun photoSendAction(
    editable: Boolean,
    files: List<File>,
    source: File,
    cacheDir: File,
    strokes: SnapshotStateList<Stroke>,
    onSend: (List<File>, String, Boolean) -> Unit,
    rotation: MutableIntState,
    crop: MutableState<CropRect?>,
    caption: MutableState<String>,
    hd: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val out = if (!editable) {
        // Unedited selections go through unchanged.
        files
    } else {
        // toList passes the renderer a fixed copy of the strokes.
        listOf(
            renderEdits(source, cacheDir, rotation.intValue, crop.value ?: CropRect(), strokes.toList()),
        )
    }
    onSend(out, caption.value.trim(), hd.value)
}
