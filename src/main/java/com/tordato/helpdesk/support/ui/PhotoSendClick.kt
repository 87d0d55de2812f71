package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Нажатие «Отправить»: запускает отправку в [scope] и сбрасывает [extra]. */
internal fun photoSendClick(
    scope: CoroutineScope,
    crop: MutableState<CropRect?>,
    editable: Boolean,
    files: List<File>,
    source: File,
    cacheDir: File,
    strokes: SnapshotStateList<Stroke>,
    onSend: (List<File>, String, Boolean) -> Unit,
    rotation: MutableIntState,
    caption: MutableState<String>,
    hd: MutableState<Boolean>,
    extra: MutableState<File?>,
): () -> Unit = {
    scope.launch(
        block = photoSendAction(editable, files, source, cacheDir, strokes, onSend, rotation, crop, caption, hd),
    )
    extra.value = null
}
