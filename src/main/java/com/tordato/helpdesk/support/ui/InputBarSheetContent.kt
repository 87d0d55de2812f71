/*
 * Wires the attachment sheet's three actions to their outcomes. A gallery selection is copied into
 * cacheDir on a coroutine and sent as files, while the file and camera actions start the given
 * activity-result launchers. Every action first sets sheet to false, so the sheet closes before
 * any picker or copy starts.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedVisibilityScope.InputBarSheetContent(
    scope: CoroutineScope,
    context: Context,
    cacheDir: File,
    onSendFiles: (List<OutFile>, MessageKind, String) -> Unit,
    onPhotosPicked: (List<File>) -> Unit,
    pickFile: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    takePhoto: ManagedActivityResultLauncher<Void?, Bitmap?>,
    sheet: MutableState<Boolean>,
) {
    // Keyed on the captured values so the same lambda is reused across recompositions until one of
    // them changes.
    val onPicked: (List<GalleryItem>) -> Unit = remember(scope, context, cacheDir, onSendFiles, onPhotosPicked) {
        { items ->
            sheet.value = false
            // Copying runs in scope because sendPicked suspends; the sheet is already hidden
            // before the copy finishes.
            scope.launch {
                sendPicked(items, onPhotosPicked, context, cacheDir, onSendFiles)
            }
        }
    }
    val onPickFile: () -> Unit =
        remember(pickFile) {
            {
                sheet.value = false
                pickFile.launch(arrayOf("*/*"))
            }
        }
    val onTakePhoto: () -> Unit =
        remember(takePhoto) {
            {
                sheet.value = false
                takePhoto.launch(null)
            }
        }
    GallerySheet(
        onSend = onPicked,
        onPickFile = onPickFile,
        onCamera = onTakePhoto,
    )
}
