/*
 * Shows a bottom sheet where the user picks several recent gallery photos and videos in order and
 * sends them, or switches to the file or camera actions. GallerySheet asks for media permission
 * once, loads recent items through Gallery and lays them out in a three-column grid of
 * GalleryCell. The selection order lives in one state list, and each item's index in it drives
 * that cell's numbered badge. Each cell sizes its thumbnail to its measured width, and
 * rememberThumbnail decodes it off the main thread. If decoding fails, the thumbnail stays null
 * and the cell shows only its background.
 */
package com.tordato.helpdesk.support.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/** Нижний «открывашка»-лист: галерея кнопками — несколько фото/видео, файл, камера. */
@Composable
fun GallerySheet(
    onSend: (List<GalleryItem>) -> Unit,
    onPickFile: () -> Unit,
    onCamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalChatColors.current
    val context = LocalContext.current
    // Loaded items. loaded separates "still searching" from "searched and found nothing", since
    // both leave photos empty.
    var photos by remember { mutableStateOf<List<GalleryItem>>(emptyList()) }
    var denied by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Key for the LaunchedEffect below. Each permission result bumps it, so the effect runs again
    // and loads once access is granted.
    var attempt by remember { mutableIntStateOf(0) }
    // Выбранные элементы в порядке выбора.
    val order = remember { mutableStateListOf<GalleryItem>() }

    // denied becomes true only when no requested permission was granted. An empty result map also
    // counts as denied, because none on an empty map is true.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
            denied = res.values.none { it }
            attempt++
        }
    // Подняли шторку → если уже выдано, грузим сразу; иначе запрашиваем.
    LaunchedEffect(attempt) {
        // The request is launched only while attempt is 0. After a refusal, attempt is 1 and the
        // effect does nothing, so the user is asked at most once while the sheet is in
        // composition.
        if (!Gallery.granted(context)) {
            if (attempt == 0) launcher.launch(Gallery.permissions())
        } else {
            photos = Gallery.recent(context)
            loaded = true
            denied = false
        }
    }

    Column(modifier.fillMaxWidth().background(colors.surface)) {
        // The denial message wins over both the empty text and the grid.
        if (denied) {
            Text(
                "Доступ к галерее запрещён. Разрешите его в настройках — или пришлите снимок кнопкой «Файл».",
                Modifier.fillMaxWidth().padding(16.dp),
                color = colors.textDim, fontSize = 12.sp, fontFamily = inter,
            )
        } else if (photos.isEmpty()) {
            Text(
                if (loaded) "Снимков не нашлось. Пришлите файл кнопкой «Файл»." else "Ищу снимки…",
                Modifier.fillMaxWidth().padding(16.dp),
                color = colors.textDim, fontSize = 12.sp, fontFamily = inter,
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().height(260.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Items are keyed by their URI string, so each cell keeps its remembered thumbnail
                // when the list changes. Lazy grids need unique keys, so photos must not hold two
                // items with the same URI.
                items(photos, key = { it.uri.toString() }) { item ->
                    val n = order.indexOf(item) // 0.. когда в порядке выбора, иначе -1
                    GalleryCell(item, n) {
                        // Tapping toggles selection. Removing an entry shifts the later ones down:
                        // after selecting A, B and C, deselecting A makes B show 1 and C show 2.
                        if (n >= 0) order.removeAt(n) else order.add(item)
                    }
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tab row appears only while nothing is selected. Otherwise it is replaced by the
            // count and the send button.
            if (order.isEmpty()) {
                // The gallery tab is highlighted in the accent colour, and its click does nothing.
                SheetTab("🖼  Галерея", colors.accent) { /* уже здесь */ }
                SheetTab("📄  Файл", colors.text, onPickFile)
                SheetTab("📷  Камера", colors.text, onCamera)
            } else {
                Text("Выбрано: ${order.size}", color = colors.textDim, fontSize = 13.sp, fontFamily = inter)
                // onSend receives a copy of the selection in the order it was picked, so later
                // changes to order do not touch the list that was sent.
                Text(
                    "ДАЛЕЕ ➤",
                    Modifier.clip(RoundedCornerShape(12.dp)).background(colors.accent)
                        .clickable { onSend(order.toList()) }
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    color = colors.background, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, fontFamily = inter,
                )
            }
        }
    }
}

/**
 * A clickable text label used for the three action tabs.
 */
@Composable
private fun SheetTab(label: String, color: Color, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = color, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, fontFamily = inter,
    )
}

/**
 * order is the zero-based position in the selection, or -1 when the item is not selected.
 */
@Composable
private fun GalleryCell(item: GalleryItem, order: Int, onClick: () -> Unit) {
    val colors = LocalChatColors.current
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(2.dp))
            .background(colors.background).clickable(onClick = onClick)
    ) {
        // Миниатюра под реальную ширину ячейки, в пределах 256–768 px.
        val dpSize = maxWidth
        val density = LocalDensity.current
        // The cell width is converted to pixels and clamped. For example, 120 dp at density 2.625
        // gives 315 px and is kept, while 60 dp at density 2.0 gives 120 px and is raised to 256.
        val sizePx = with(density) { dpSize.toPx().toInt() }.coerceIn(256, 768)
        val thumb by rememberThumbnail(item, sizePx)
        // The delegated value is copied into a local so that the null check can smart-cast it.
        val t = thumb
        if (t != null) {
            Image(t, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (item.isVideo) {
            Text(
                formatDuration(item.durationMs),
                Modifier.align(Alignment.BottomStart).padding(4.dp),
                color = Color.White, fontSize = 10.sp, fontFamily = inter,
            )
        }
        // Бейдж порядка: пока не выбрано — пустой кружок, выбрано — N.
        Box(
            Modifier.align(Alignment.TopEnd).padding(5.dp).size(19.dp)
                .clip(RoundedCornerShape(50))
                .background(if (order >= 0) colors.accent else Color(0x55000000)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows a one-based number, so order 0 is displayed as 1.
            if (order >= 0) {
                Text(
                    "${order + 1}", color = colors.background, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, fontFamily = inter,
                )
            }
        }
    }
}

/** Миниатюра медиа. [sizePx] — сторона миниатюры в пикселях. */
@Composable
private fun rememberThumbnail(item: GalleryItem, sizePx: Int = 256): State<ImageBitmap?> {
    val context = LocalContext.current
    // Starts as null and relaunches whenever the URI or the size changes. The previous decode is
    // cancelled and a new one begins.
    return produceState<ImageBitmap?>(null, item.uri, sizePx) {
        value = withContext(Dispatchers.IO) {
            // Any exception thrown while decoding becomes a null thumbnail through getOrNull.
            runCatching {
                if (item.isVideo) {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(context, item.uri)
                        // A video with no frame at time 0 gives a null thumbnail instead of an
                        // error.
                        val frame = mmr.getFrameAtTime(0) ?: return@runCatching null
                        // Уменьшаем кадр под размер ячейки.
                        val scale = sizePx.toFloat() / max(frame.width, frame.height).coerceAtLeast(1)
                        val out = if (scale < 1f) Bitmap.createScaledBitmap(
                            frame,
                            (frame.width * scale).toInt().coerceAtLeast(1),
                            (frame.height * scale).toInt().coerceAtLeast(1),
                            true,
                        ) else frame
                        // The original frame is recycled only when a separate scaled copy was
                        // made. Otherwise out is the frame itself.
                        if (out !== frame) frame.recycle()
                        out.asImageBitmap()
                    } finally {
                        // The retriever is released even if setDataSource or frame extraction
                        // throws.
                        mmr.release()
                    }
                } else if (Build.VERSION.SDK_INT >= 29) {
                    context.contentResolver.loadThumbnail(item.uri, Size(sizePx, sizePx), null)?.asImageBitmap()
                } else {
                    // API 26–28: ручной inSampleSize.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // First pass: with inJustDecodeBounds set, only the dimensions are read into
                    // opts and no pixels are decoded.
                    context.contentResolver.openInputStream(item.uri)?.use {
                        BitmapFactory.decodeStream(it, null, opts)
                    }
                    // Clamped to at least 1, so the sample search below still terminates when the
                    // bounds could not be read.
                    val maxDim = max(opts.outWidth, opts.outHeight).coerceAtLeast(1)
                    // Finds the smallest power of two that brings the longer side, after integer
                    // division, within sizePx. For example, 4000 px with sizePx 768 gives 1000 at
                    // 4 and 500 at 8, so the sample is 8.
                    val sample = generateSequence(1) { it * 2 }.first { maxDim / it <= sizePx }
                    // The stream is opened again because the bounds pass has already consumed the
                    // first one.
                    context.contentResolver.openInputStream(item.uri)?.use {
                        val real = BitmapFactory.Options().apply {
                            inSampleSize = sample
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                            // inScaled is false, so the decoder applies no density scaling beyond
                            // inSampleSize.
                            inScaled = false
                        }
                        BitmapFactory.decodeStream(it, null, real)?.asImageBitmap()
                    }
                }
            }.getOrNull()
        }
    }
}
