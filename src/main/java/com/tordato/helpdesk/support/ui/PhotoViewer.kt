/*
 * Full-screen viewer for the chat's downloaded photos: one photo at a time, with arrows (or a
 * horizontal swipe) to the neighbours, and actions to close, save a copy ("save as") or delete the
 * message the photo belongs to. The index is the viewer's own state, starting at the one tapped.
 */
package com.tordato.helpdesk.support.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/** A photo of the chat: its local file, the message it belongs to, its name, and whose it is. */
data class ViewerPhoto(
    val file: File,
    val clientId: String,
    val name: String,
    val mine: Boolean,
)

@Composable
fun PhotoViewer(
    photos: List<ViewerPhoto>,
    startIndex: Int,
    onClose: () -> Unit,
    onSave: (ViewerPhoto) -> Unit,
    onDelete: (ViewerPhoto) -> Unit,
) {
    val colors = LocalChatColors.current
    var index by remember { mutableIntStateOf(startIndex.coerceIn(0, photos.lastIndex)) }
    val photo = photos[index.coerceIn(0, photos.lastIndex)]
    val image by rememberPreview(photo.file, 2048)
    BackHandler { onClose() }
    Column(Modifier.fillMaxSize().background(Color.Black).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("✕", color = Color.White, fontSize = 19.sp, fontFamily = inter,
                modifier = Modifier.clickable(onClick = onClose).padding(6.dp))
            Text("${index + 1} / ${photos.size}", color = Color.White, fontSize = 13.sp, fontFamily = inter)
            Spacer(Modifier.weight(1f))
            Text("Сохранить", color = colors.accent, fontSize = 13.sp, fontFamily = inter,
                modifier = Modifier.clickable { onSave(photo) }.padding(6.dp))
            Text("Удалить", color = colors.danger, fontSize = 13.sp, fontFamily = inter,
                modifier = Modifier.clickable { onDelete(photo) }.padding(6.dp))
        }
        Box(
            Modifier.weight(1f).fillMaxWidth().pointerInput(photos.size) {
                var drag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onDragEnd = {
                        if (drag < -80f && index < photos.lastIndex) index++
                        else if (drag > 80f && index > 0) index--
                    },
                ) { _, amount -> drag += amount }
            },
            contentAlignment = Alignment.Center,
        ) {
            image?.let {
                Image(it, contentDescription = photo.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            if (index > 0) {
                Text("‹", color = Color.White, fontSize = 34.sp, fontFamily = inter,
                    modifier = Modifier.align(Alignment.CenterStart).clickable { index-- }.padding(14.dp))
            }
            if (index < photos.lastIndex) {
                Text("›", color = Color.White, fontSize = 34.sp, fontFamily = inter,
                    modifier = Modifier.align(Alignment.CenterEnd).clickable { index++ }.padding(14.dp))
            }
        }
        Text(photo.name, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, fontFamily = inter,
            modifier = Modifier.fillMaxWidth().padding(14.dp), maxLines = 1)
    }
}
