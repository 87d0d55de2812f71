/*
 * Shows a full-screen preview for sending one or more photos, with a caption, an HD toggle and,
 * for a single photo only, rotation, crop and freehand drawing. Crop edges and stroke points are
 * kept as fractions (0..1) of the rotated frame, so the same values can drive both the on-screen
 * overlays and the full-size render. StrokeLayer always draws the shared stroke list, while
 * DrawLayer adds to it and CropOverlay edits the crop rectangle through a callback. On send,
 * renderEdits decodes the original file off the main thread and applies rotation, then crop, then
 * strokes, in that order. It writes a JPEG to the cache directory and falls back to the untouched
 * source on any failure.
 */
package com.tordato.helpdesk.support.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * Swatches offered in draw mode; the first entry is the initial brush colour.
 */
private val BrushColors = listOf(
    Color(0xFFFF4D6D), Color(0xFFFFC24D), Color(0xFF4ADE80),
    Color(0xFF4FD8FF), Color(0xFFFFFFFF), Color(0xFF111111),
)

@Composable
fun PhotoSendScreen(
    files: List<File>,
    cacheDir: File,
    onCancel: () -> Unit,
    onSend: (List<File>, String, Boolean) -> Unit,
) {
    // An empty list draws nothing at all, so the later first() cannot throw.
    if (files.isEmpty()) return
    val file = files.first()
    // Edit tools are offered only when this is true, and only then are edits rendered on send.
    val single = files.size == 1
    val c = LocalChatColors.current
    val preview by rememberPreview(file, 2048)
    var caption by remember { mutableStateOf("") }
    var hd by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(EditMode.NONE) }
    var rotation by remember { mutableIntStateOf(0) }
    // Recomputed only when the preview or the angle changes; if rotating throws, the unrotated
    // preview is shown instead of nothing.
    val rotated = remember(preview, rotation) {
        preview?.let { bmp ->
            if (rotation == 0) bmp
            else runCatching {
                val src = bmp.asAndroidBitmap()
                val m = Matrix().apply { postRotate(rotation.toFloat()) }
                Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).asImageBitmap()
            }.getOrElse { bmp }
        }
    }
    // Holds edge fractions of the rotated preview, which is why renderEdits rotates before it
    // crops.
    var crop by remember { mutableStateOf(CropRect()) }
    // A snapshot list, so adding, removing or replacing a stroke redraws StrokeLayer.
    val strokes = remember { mutableStateListOf<Stroke>() }
    var brushColor by remember { mutableStateOf(BrushColors[0]) }
    var brushWidth by remember { mutableStateOf(10f) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // System back behaves like the close button and discards all edits.
    BackHandler { onCancel() }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF05070A)).windowInsetsPadding(
            WindowInsets.systemBars.union(WindowInsets.ime)
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("✕", color = c.text, fontSize = 19.sp, fontFamily = Inter,
                modifier = Modifier.clickable { onCancel() }.padding(6.dp))
            Spacer(Modifier.width(10.dp))
            Text(
                text = when (mode) {
                    EditMode.CROP -> "Обрезка"
                    EditMode.DRAW -> "Рисование"
                    EditMode.NONE -> "Отправка фото"
                },
                color = c.textDim, fontSize = 13.sp, fontFamily = Inter,
            )
            Spacer(Modifier.weight(1f))
            // Undo removes whole strokes, newest first, and is hidden once nothing is left.
            if (mode == EditMode.DRAW && strokes.isNotEmpty()) {
                Text("↶ отменить мазок", color = c.accent, fontSize = 12.sp,
                    fontFamily = Inter,
                    modifier = Modifier.clickable { strokes.removeLastOrNull() }.padding(6.dp))
            }
            if (mode == EditMode.CROP) {
                // Steps through 0, 90, 180 and 270 degrees, then wraps back to 0.
                Text("⟳ повернуть", color = c.accent, fontSize = 12.sp, fontFamily = Inter,
                    modifier = Modifier.clickable { rotation = (rotation + 90) % 360 }.padding(6.dp))
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val bmp = rotated
            if (bmp != null) {
                // Matching the box to the bitmap's aspect ratio makes the Image, stroke layer and
                // overlays cover exactly the same area, so a fraction like 0.5 means the same
                // point in each.
                Box(
                    Modifier.padding(8.dp).fillMaxWidth().aspectRatio(bmp.width.toFloat() / bmp.height.toFloat()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(bmp, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                    // Drawn in every mode, so strokes stay visible while cropping or after leaving
                    // draw mode.
                    StrokeLayer(strokes, Modifier.fillMaxSize())
                    // Layered last so its drags reach the crop handles rather than the image.
                    if (mode == EditMode.CROP) CropOverlay(crop) { crop = it }
                    if (mode == EditMode.DRAW) {
                        DrawLayer(strokes, brushColor, brushWidth, Modifier.fillMaxSize())
                    }
                }
            }
        }

        if (mode == EditMode.DRAW) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BrushColors.forEach { col ->
                    Box(
                        Modifier.size(if (col == brushColor) 26.dp else 20.dp)
                            .clip(RoundedCornerShape(50)).background(col)
                            .clickable { brushColor = col },
                    )
                }
                Spacer(Modifier.weight(1f))
                // Each width is used directly as a stroke width in preview pixels; the inner dot
                // is the width divided by 1.6 in dp, e.g. 18 gives 11.25.dp.
                listOf(6f, 10f, 18f).forEach { w ->
                    Box(
                        Modifier.size(26.dp).clip(RoundedCornerShape(50))
                            .background(if (w == brushWidth) c.accent.copy(alpha = 0.25f) else Color.Transparent)
                            .clickable { brushWidth = w },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size((w / 1.6f).dp).clip(RoundedCornerShape(50)).background(c.text))
                    }
                }
            }
        }

        Column(Modifier.background(c.surface).padding(10.dp), verticalArrangement = Arrangement.Top) {
            BasicTextField(
                value = caption,
                onValueChange = { caption = it },
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp)).background(c.background)
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                textStyle = TextStyle(
                    color = c.text, fontSize = 15.sp, fontFamily = Inter,
                ),
                cursorBrush = SolidColor(c.accent),
                decorationBox = { innerTextField ->
                    Box {
                        if (caption.isEmpty()) {
                            Text("Подпись…", color = c.textDim, fontSize = 15.sp, fontFamily = Inter)
                        }
                        innerTextField()
                    }
                },
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(20.dp)).background(c.background)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With several files the mode can never leave NONE, so crop and draw overlays
                    // never appear for them.
                    if (single) {
                        ToolButton("⌗", mode == EditMode.CROP) {
                            mode = if (mode == EditMode.CROP) EditMode.NONE else EditMode.CROP
                        }
                        ToolButton("✎", mode == EditMode.DRAW) {
                            mode = if (mode == EditMode.DRAW) EditMode.NONE else EditMode.DRAW
                        }
                    }
                    ToolButton("HD", hd) { hd = !hd }
                }
                Spacer(Modifier.width(10.dp))
                Box(
                    Modifier.size(46.dp).clip(RoundedCornerShape(50)).background(c.accent)
                        .clickable(enabled = !sending) {
                            // Blocks repeated taps while rendering runs; the label also changes to
                            // show progress.
                            sending = true
                            scope.launch {
                                // правки применяются только к одиночному фото
                                val toSend = if (single) {
                                    // Copies the strokes into a plain list so the background
                                    // render reads a fixed snapshot.
                                    listOf(renderEdits(file, cacheDir, rotation, crop, strokes.toList()))
                                } else {
                                    files
                                }
                                onSend(toSend, caption, hd)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (sending) "…" else "➤",
                        color = c.background, fontSize = 17.sp, fontFamily = Inter,
                    )
                }
            }
            Text(
                text = buildString {
                    if (files.size > 1) append("${files.size} фото · ")
                    append(if (hd) "HD: уйдёт оригинал, без пережатия" else "обычное качество: длинная сторона 1600 px")
                },
                color = c.textDim, fontSize = 11.sp, fontFamily = Inter,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
private fun ToolButton(text: String, selected: Boolean, onClick: () -> Unit) {
    val c = LocalChatColors.current
    Text(
        text = text, color = if (selected) c.accent else c.text, fontSize = 15.sp,
        fontFamily = Inter, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(9.dp))
            .background(if (selected) c.accent.copy(alpha = 0.22f) else Color.Transparent)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 5.dp),
    )
}

/**
 * Each stroke is drawn as straight segments between consecutive points, with every point scaled
 * from fractions to canvas pixels; a single-point stroke has no segment and draws nothing.
 */
@Composable
private fun StrokeLayer(strokes: List<Stroke>, modifier: Modifier) {
    Canvas(modifier) {
        strokes.forEach { s ->
            for (i in 1 until s.points.size) {
                val a = s.points[i - 1]
                val b = s.points[i]
                drawLine(
                    color = s.color,
                    start = Offset(a.x * size.width, a.y * size.height),
                    end = Offset(b.x * size.width, b.y * size.height),
                    strokeWidth = s.width,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * An invisible input surface: it only appends to the shared stroke list, and StrokeLayer
 * underneath does the drawing.
 */
@Composable
private fun DrawLayer(
    strokes: MutableList<Stroke>, brushColor: Color, brushWidth: Float, modifier: Modifier,
) {
    Canvas(
        modifier.pointerInput(brushColor, brushWidth) {
            detectDragGestures(
                onDragStart = { p ->
                    strokes.add(Stroke(mutableListOf(Offset(p.x / size.width, p.y / size.height)), brushColor, brushWidth))
                },
                onDrag = { change, _ ->
                    val last = strokes.lastOrNull() ?: return@detectDragGestures
                    val pos = Offset(
                        (change.position.x / size.width).coerceIn(0f, 1f),
                        (change.position.y / size.height).coerceIn(0f, 1f),
                    )
                    val prev = last.points.lastOrNull() ?: pos
                    val added = interpolatedPoints(prev, pos)
                    last.points.addAll(added)
                    strokes[strokes.lastIndex] = last.copy(points = last.points)
                },
            )
        },
    ) {}
}

@Composable
private fun CropOverlay(rect: CropRect, onChange: (CropRect) -> Unit) {
    val c = LocalChatColors.current
    // The gesture outlives recompositions, so it reads the rectangle as it stands now.
    val current by rememberUpdatedState(rect)
    Canvas(
        Modifier.fillMaxSize().pointerInput(Unit) {
            // Drag deltas and the position are turned into fractions of the overlay so they
            // compare directly with the crop edges.
            detectDragGestures { change, dragAmount ->
                val rect = current
                val dx = dragAmount.x / size.width
                val dy = dragAmount.y / size.height
                val x = change.position.x / size.width
                val y = change.position.y / size.height
                // двигаются только края, рядом с которыми идёт жест
                val nearLeft = abs(x - rect.left) < 0.15f
                val nearTop = abs(y - rect.top) < 0.15f
                val nearRight = abs(x - rect.right) < 0.15f
                val nearBottom = abs(y - rect.bottom) < 0.15f
                onChange(
                    rect.copy(
                        left = if (nearLeft) (rect.left + dx).coerceIn(0f, rect.right - 0.10f) else rect.left,
                        top = if (nearTop) (rect.top + dy).coerceIn(0f, rect.bottom - 0.10f) else rect.top,
                        right = if (nearRight) (rect.right + dx).coerceIn(rect.left + 0.10f, 1f) else rect.right,
                        bottom = if (nearBottom) (rect.bottom + dy).coerceIn(rect.top + 0.10f, 1f) else rect.bottom,
                    )
                )
            }
        },
    ) {
        val l = rect.left * size.width
        val t = rect.top * size.height
        val r = rect.right * size.width
        val b = rect.bottom * size.height
        val dim = Color(0x99000000)
        // Four bands (above, below, left and right of the box) dim everything outside the crop
        // without overlapping.
        drawRect(dim, Offset(0f, 0f), Size(size.width, t))
        drawRect(dim, Offset(0f, b), Size(size.width, size.height - b))
        drawRect(dim, Offset(0f, t), Size(l, b - t))
        drawRect(dim, Offset(r, t), Size(size.width - r, b - t))
        drawRect(
            c.accent, Offset(l, t), Size(r - l, b - t),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f),
        )
    }
}

/**
 * Converts fraction edges to pixel edges [left, top, right, bottom] with right exclusive. Each
 * side is clamped so the area is at least 1×1, e.g. on width 1000 with left and right both 0.25
 * the result is left 250 and right 251.
 */
fun CropRect.pixelBounds(width: Int, height: Int): IntArray {
    val l = (left.coerceIn(0f, 1f) * width).toInt().coerceIn(0, width - 1)
    val t = (top.coerceIn(0f, 1f) * height).toInt().coerceIn(0, height - 1)
    val r = (right.coerceIn(0f, 1f) * width).toInt().coerceIn(l + 1, width)
    val b = (bottom.coerceIn(0f, 1f) * height).toInt().coerceIn(t + 1, height)
    return intArrayOf(l, t, r, b)
}

/**
 * Returns evenly spaced points from just after from up to and including to, leaving out from
 * itself since it is already stored. For example, a distance of 0.01 gives ceil(2.5) = 3 steps at
 * t = 1/3, 2/3 and 1, and a zero distance still returns the single point to.
 */
fun interpolatedPoints(from: Offset, to: Offset, step: Float = 0.004f): List<Offset> {
    val distance = hypot(to.x - from.x, to.y - from.y)
    val steps = ceil(distance / step).toInt().coerceAtLeast(1)
    return (1..steps).map { i ->
        val t = i.toFloat() / steps
        Offset(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t)
    }
}

internal suspend fun renderEdits(
    source: File,
    cacheDir: File,
    rotation: Int,
    crop: CropRect,
    strokes: List<Stroke>,
): File = withContext(Dispatchers.IO) {
    // With no rotation, no strokes and a crop reporting empty, the original file is sent as is,
    // with no decode or re-encode.
    if (rotation == 0 && crop.empty && strokes.isEmpty()) return@withContext source
    runCatching {
        // A file that cannot be decoded is sent unchanged; any later exception ends the same way
        // through getOrElse.
        var bmp = BitmapFactory.decodeFile(source.absolutePath) ?: return@withContext source
        if (rotation != 0) {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            // Rotating first makes the pixel grid match the rotated preview in which crop and
            // strokes were recorded.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        // The crop is applied even when empty, which yields the whole frame.
        val bounds = crop.pixelBounds(bmp.width, bmp.height)
        val cx = bounds[0]; val cy = bounds[1]
        val cw = bounds[2] - cx; val ch = bounds[3] - cy
        val cropped = Bitmap.createBitmap(bmp, cx, cy, cw, ch)
        // штрихи хранятся в долях полного кадра — переводим их в координаты обрезанного
        val x0 = cx.toFloat() / bmp.width
        val y0 = cy.toFloat() / bmp.height
        val x1 = (cx + cw).toFloat() / bmp.width
        val y1 = (cy + ch).toFloat() / bmp.height
        // The cropped bitmap is copied into a mutable ARGB_8888 one because an android Canvas can
        // draw only into a mutable bitmap.
        val mutable = cropped.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = android.graphics.Canvas(mutable)
        strokes.forEach { s ->
            val paint = Paint().apply {
                // Compose colour channels are floats from 0 to 1, so each is scaled to the 0..255
                // ints that argb expects.
                color = android.graphics.Color.argb(
                    (s.color.alpha * 255).toInt(),
                    (s.color.red * 255).toInt(),
                    (s.color.green * 255).toInt(),
                    (s.color.blue * 255).toInt(),
                )
                // Scales the width with the output width, e.g. width 10 on a 1600 px wide crop
                // gives 10 × 1600 / 1000 × 2.4 = 38.4 px.
                strokeWidth = s.width * mutable.width / 1000f * 2.4f
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }
            for (i in 1 until s.points.size) {
                val a = s.points[i - 1]; val b = s.points[i]
                canvas.drawLine(
                    mutable.width * ((a.x - x0) / (x1 - x0)),
                    (a.y - y0) / (y1 - y0) * mutable.height,
                    mutable.width * ((b.x - x0) / (x1 - x0)),
                    (b.y - y0) / (y1 - y0) * mutable.height,
                    paint,
                )
            }
        }
        // The millisecond timestamp keeps each edited copy under its own name in the cache
        // directory.
        val file = File(cacheDir, "edited_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 95; use closes the stream even if compress throws, and the exception
        // then sends the original.
        FileOutputStream(file).use { out -> mutable.compress(Bitmap.CompressFormat.JPEG, 95, out) }
        file
    }.getOrElse { source }
}
