/*
 * Shared chat-screen pieces: text formatters that turn epoch seconds and byte counts into short
 * Russian labels measured against the device clock and time zone, and small composables for
 * bubbles, delivery status, voice playback, badges and headers. DeliveryTicks picks one of several
 * Canvas-drawn indicators per Delivery state and animates the swap. BubbleFooter combines the time
 * label and that indicator, and makes the row clickable for retry. Most composables read
 * LocalChatColors.current and the inter font, so their colours follow whatever palette the
 * composition supplies.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Delivery
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.sin

/**
 * Built once and shared by every call; DateTimeFormatter is immutable, so reuse from any thread is
 * fine.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Month names come from the default locale, e.g. 1714000000 becomes "25 апреля" under a Russian
 * locale.
 */
private val dayFormat = DateTimeFormatter.ofPattern("d MMMM")

/**
 * Converts with the system default zone, so the same timestamp reads differently on devices in
 * different zones.
 */
internal fun formatTime(epochSeconds: Long): String =
    timeFormat.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))

/**
 * Returns "сегодня" or "вчера" when the local calendar date matches today or the day before,
 * otherwise a day-and-month label with no year.
 */
internal fun formatDay(epochSeconds: Long): String {
    val date = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
    // LocalDate.now() also uses the system default zone, so both sides of the comparison are in
    // the same calendar.
    val today = LocalDate.now()
    return when (date) {
        today -> "сегодня"
        today.minusDays(1) -> "вчера"
        else -> dayFormat.format(date)
    }
}

/**
 * Coarsens elapsed time into one unit, each truncated by integer division, and falls back to a
 * calendar label after a week.
 */
internal fun formatLastSeen(epochSeconds: Long): String {
    // Zero or negative values are treated as "never seen" and never reach the elapsed-time
    // arithmetic.
    if (epochSeconds <= 0L) return "давно не заходил"
    // A timestamp ahead of the device clock gives a negative gap, which lands in the first branch
    // as "только что".
    val ago = System.currentTimeMillis() / 1000 - epochSeconds
    return when {
        ago < 60 -> "только что"
        // Example: ago = 7500 skips this branch, then 7500 / 3600 = 2 gives "2 ч назад".
        ago < 3_600 -> "${ago / 60} мин назад"
        ago < 86_400 -> "${ago / 3_600} ч назад"
        ago < 7 * 86_400 -> "${ago / 86_400} дн назад"
        else -> formatDay(epochSeconds)
    }
}

/**
 * Thresholds are powers of 1024. GB and MB keep one decimal through String.format, so the
 * separator follows the default locale. KB uses integer division, so 1536 bytes shows as "1 КБ".
 */
internal fun formatSize(bytes: Long): String = when {
    // 1_073_741_824 is 1024³. Example: 1_610_612_736 bytes gives "1.5 ГБ".
    bytes >= 1_073_741_824 -> "%.1f ГБ".format(bytes / 1024.0 / 1024.0 / 1024.0)
    bytes >= 1_048_576 -> "%.1f МБ".format(bytes / 1024.0 / 1024.0)
    bytes >= 1_024 -> "${bytes / 1_024} КБ"
    else -> "$bytes Б"
}

/** Minutes and seconds of a length in milliseconds, e.g. 65_000 gives "1:05". */
internal fun formatDuration(ms: Long): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * purgeAt is an absolute epoch-seconds deadline. The label counts down to it in the largest whole
 * unit, truncating.
 */
internal fun formatPurge(purgeAt: Long): String {
    // Seconds remaining from now. Zero or less means the deadline has passed.
    val left = purgeAt - System.currentTimeMillis() / 1000
    if (left <= 0) return "удаляется"
    return when {
        left < 3_600 -> "удалится через ${left / 60} мин"
        left < 86_400 -> "удалится через ${left / 3_600} ч"
        // Under 60 days the label reads as a countdown. Example: 172800 seconds left gives
        // "удалится через 2 дн", and anything longer switches to "хранится N дн".
        left < 60 * 86_400 -> "удалится через ${left / 86_400} дн"
        else -> "хранится ${left / 86_400} дн"
    }
}

/** Отметка доставки: часы на ожидание, одна или две галочки, самолётик или крестик.
 *  Смена состояния — масштаб с проявлением. */
@Composable
internal fun DeliveryTicks(delivery: Delivery, color: Color, modifier: Modifier = Modifier) {
    // AnimatedContent keys on the enum value, so a new indicator is composed only when delivery
    // changes. The incoming one scales from 0.55 and fades in over 200 ms while the outgoing one
    // shrinks and fades over 120 ms.
    AnimatedContent(
        targetState = delivery,
        modifier = modifier,
        transitionSpec = {
            (scaleIn(tween(200), initialScale = 0.55f) + fadeIn(tween(200)))
                .togetherWith(scaleOut(tween(120), targetScale = 0.55f) + fadeOut(tween(120)))
        },
        label = "delivery-ticks",
    ) { state ->
        when (state) {
            // The clock and plane run their own infinite transitions, so they keep moving until
            // the state leaves PENDING or WAITING.
            Delivery.PENDING -> AnimatedClock(color = color)
            Delivery.SENT -> Ticks(count = 1, color = color)
            Delivery.READ -> Ticks(count = 2, color = color)
            // Самолётик «взлетает» и возвращается, пока сообщение ждёт отправки.
            Delivery.WAITING -> SendPlane(color = color)
            // The failure cross ignores the color argument and always draws in a fixed red,
            // matching the red hint text in BubbleFooter.
            Delivery.FAILED -> androidx.compose.foundation.Canvas(
                modifier = Modifier.size(14.dp)
            ) {
                // Stroke width scales with the 14 dp box. The two diagonals span the middle half
                // of the square, from 25% to 75% on each axis.
                val stroke = size.minDimension * 0.12f
                val c = Color(0xFFFF4D6D)
                drawLine(
                    c, Offset(size.minDimension * 0.25f, size.minDimension * 0.25f),
                    Offset(size.minDimension * 0.75f, size.minDimension * 0.75f),
                    strokeWidth = stroke, cap = StrokeCap.Round,
                )
                drawLine(
                    Color(0xFFFF4D6D),
                    Offset(size.minDimension * 0.75f, size.minDimension * 0.25f),
                    Offset(size.minDimension * 0.25f, size.minDimension * 0.75f),
                    strokeWidth = stroke, cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** Самолётик для статуса WAITING: плавно поднимается и возвращается,
 *  становясь ярче в верхней точке. */
@Composable
private fun SendPlane(color: Color, modifier: Modifier = Modifier) {
    // RepeatMode.Reverse makes lift go 0 to 1 over 1.1 s and back again, so one full rise and fall
    // takes 2.2 s.
    val transition = rememberInfiniteTransition(label = "plane")
    val lift by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_100, easing = LinearEasing), RepeatMode.Reverse),
        label = "plane-lift",
    )
    androidx.compose.foundation.Canvas(modifier = modifier.size(14.dp)) {
        val s = size.minDimension
        // Canvas y grows downward, so a negative offset moves the plane up: at lift = 1 on a 14 dp
        // box that is about 1.7 dp.
        val rise = -s * 0.12f * lift
        val plane = Path().apply {
            moveTo(s * 0.10f, s * 0.50f + rise)
            lineTo(s * 0.92f, s * 0.12f + rise)
            lineTo(s * 0.62f, s * 0.90f + rise)
            lineTo(s * 0.48f, s * 0.58f + rise)
            close()
        }
        // Alpha goes from 0.55 at rest to 1.0 at the top of the lift.
        drawPath(plane, color.copy(alpha = 0.55f + lift * 0.45f))
    }
}

/** Часы для статуса PENDING: минутная стрелка делает полный оборот
 *  за две секунды. */
@Composable
private fun AnimatedClock(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "clock")
    // Restarts from 0 after reaching 360 with no reverse, so the minute hand turns continuously,
    // one turn every 2 s.
    val minuteAngle by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2_000, easing = LinearEasing)),
        label = "minute",
    )
    androidx.compose.foundation.Canvas(modifier = modifier.size(14.dp)) {
        val radius = size.minDimension / 2f
        // The centre is (radius, radius) because the square Canvas starts at its top-left corner.
        val center = Offset(radius, radius)
        val width = radius * 0.18f
        // The ring is drawn at 92% of the radius so the stroke stays inside the bounds instead of
        // being clipped at the edges.
        drawCircle(color, radius * 0.92f, center, style = Stroke(width = width))
        // Минутная стрелка полным оборотом, часовая — в 12 раз медленнее.
        listOf(minuteAngle to 0.62f, minuteAngle / 12f to 0.42f).forEach { (angle, reach) ->
            val rad = Math.toRadians((angle - 90f).toDouble())
            // The angle is shifted by −90° so that 0 points to twelve o'clock. The hour hand uses
            // minuteAngle / 12, so it moves from 0 to 30° during each 2 s cycle, and its shorter
            // reach of 0.42 tells it apart from the minute hand.
            drawLine(
                color, center,
                Offset(
                    center.x + (radius * reach * cos(rad)).toFloat(),
                    center.y + (radius * reach * sin(rad)).toFloat(),
                ),
                strokeWidth = radius * 0.16f, cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Draws one or two check marks as open stroked paths. All coordinates are fractions of the height,
 * so the shape scales with the 14 dp box.
 */
@Composable
private fun Ticks(count: Int, color: Color, modifier: Modifier = Modifier) {
    // The double tick needs a wider box: the second mark is shifted by 0.30 of the height, so its
    // right end reaches 1.18 × 14 = 16.5 dp, which fits within 18 dp.
    androidx.compose.foundation.Canvas(
        modifier = modifier.size(width = if (count == 2) 18.dp else 14.dp, height = 14.dp),
    ) {
        val stroke = size.height * 0.13f
        fun tick(dx: Float) {
            val path = Path().apply {
                moveTo(size.height * 0.18f + dx, size.height * 0.52f)
                lineTo(size.height * 0.42f + dx, size.height * 0.76f)
                lineTo(size.height * 0.88f + dx, size.height * 0.24f)
            }
            drawPath(path, color, style = Stroke(stroke, cap = StrokeCap.Round))
        }
        tick(0f)
        // Any count other than 2 draws a single tick.
        if (count == 2) tick(size.height * 0.30f)
    }
}

/** Разделитель дней: «сегодня», «вчера» или дата. */
@Composable
internal fun DateSeparator(epochSeconds: Long) {
    // Only the pill is tinted. The surrounding Box takes the full width so the label centres
    // between bubbles.
    val colors = LocalChatColors.current
    Box(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Clipping comes before the background so the tint fills only the pill shape.
        // RoundedCornerShape(50) means 50% corners, giving a capsule.
        Text(
            text = formatDay(epochSeconds),
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.surface.copy(alpha = 0.85f))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = colors.textDim, fontSize = 11.sp, fontWeight = FontWeight.Medium,
            fontFamily = inter,
        )
    }
}

/** Corner radius of a bubble, and of its corner on the sender's side at the bottom. */
internal val bubbleRadius = 18.dp
internal val bubbleTailRadius = 5.dp

/** «Хвостик» у нижнего края пузыря, как в мессенджерах. */
internal fun bubbleShape(own: Boolean) = RoundedCornerShape(
    topStart = bubbleRadius,
    topEnd = bubbleRadius,
    bottomStart = if (own) bubbleRadius else bubbleTailRadius,
    bottomEnd = if (own) bubbleTailRadius else bubbleRadius,
)

/** Время и статус доставки для текстового пузыря и карточки файла.
 *  Пока PENDING, на месте отметок идут часики; при ошибке отправки или
 *  ожидании ключа получателя рядом выводится подсказка. */
@Composable
internal fun BubbleFooter(
    epochSeconds: Long,
    own: Boolean,
    delivery: Delivery,
    timeOnAccent: Boolean = false,
    /** Вызывается по нажатию, если отправка не удалась или ждёт ключ получателя. */
    onRetry: (() -> Unit)? = null,
) {
    // timeOnAccent switches to translucent white for footers drawn over an accent-coloured bubble,
    // where textDim would not show.
    val colors = LocalChatColors.current
    val timeColor = if (timeOnAccent) Color.White.copy(alpha = 0.85f) else colors.textDim
    // Повтор доступен только для своих сообщений со статусом FAILED или WAITING.
    val retrySlot = if (own && onRetry != null && (delivery == Delivery.FAILED || delivery == Delivery.WAITING)) {
        // The whole footer row becomes the tap target, not just the hint text, so the clock, ticks
        // and time also trigger onRetry.
        Modifier.clickable { onRetry.invoke() }
    } else Modifier
    Row(
        modifier = retrySlot,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = formatTime(epochSeconds), color = timeColor, fontSize = 11.sp, fontFamily = inter)
        if (own) {
            Spacer(Modifier.width(4.dp))
            // Only READ turns the ticks accent-coloured. Every other state uses the same colour as
            // the time label.
            DeliveryTicks(delivery, color = if (delivery == Delivery.READ) colors.accent else timeColor)
            // Only the sender's own bubbles reach here, so incoming messages never show the retry
            // hints.
            when (delivery) {
                Delivery.FAILED -> {
                    Spacer(Modifier.width(4.dp))
                    Text("не отправлено · повторить", color = Color(0xFFFF4D6D),
                        fontSize = 11.sp, fontFamily = inter)
                }
                Delivery.WAITING -> {
                    Spacer(Modifier.width(4.dp))
                    Text("ждёт ключ получателя · нажми, чтобы повторить",
                        color = timeColor, fontSize = 10.sp, fontFamily = inter)
                }
                else -> Unit
            }
        }
    }
}

/** Полоски уровней с анимированным прогрессом, как у голосовых сообщений. */
@Composable
internal fun Waveform(levels: List<Int>, progress: Float, color: Color, dimColor: Color, modifier: Modifier = Modifier) {
    // animateFloatAsState smooths jumps in progress, so bar colouring catches up gradually instead
    // of switching instantly.
    val shown by animateFloatAsState(targetValue = progress, label = "voice-progress")
    androidx.compose.foundation.Canvas(modifier = modifier.height(26.dp)) {
        // Returning early on an empty list avoids a division by zero in the bar-width calculation
        // below.
        if (levels.isEmpty()) return@Canvas
        val gap = 3.dp.toPx()
        // Bars share the width left after fixed 3 dp gaps but never drop below 1.5 px. With many
        // levels on a narrow Canvas, the bars can then run past the right edge.
        val bar = ((size.width - gap * (levels.size - 1)) / levels.size).coerceAtLeast(1.5f)
        // Each level is read as a 0–100 percentage: 0 gives 18% of the height, 100 gives full
        // height, and the result is clamped to between 3 px and the Canvas height. Example: level
        // 50 on 26 dp gives 0.59 × 26 ≈ 15.3 dp, centred vertically.
        levels.forEachIndexed { i, level ->
            val height = (size.height * (0.18f + 0.82f * level / 100f)).coerceIn(3f, size.height)
            val x = i * (bar + gap)
            // A bar is lit when its start fraction i / size is at or below the shown progress.
            // With 10 bars and progress 0.35, bars 0–3 are lit, and bar 0 is lit even at progress
            // 0.
            drawRoundRect(
                color = if (i.toFloat() / levels.size <= shown) color else dimColor,
                topLeft = Offset(x, (size.height - height) / 2),
                size = androidx.compose.ui.geometry.Size(bar, height),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(bar / 2),
            )
        }
    }
}

/** Кнопка play/pause, рисованная треугольником/паузой — без иконочных наборов. */
@Composable
internal fun PlayButton(playing: Boolean, color: Color, background: Color, size: Dp = 40.dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(size).clip(RoundedCornerShape(50))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 42% of the button diameter, leaving an even margin inside the circle.
        androidx.compose.foundation.Canvas(modifier = Modifier.size(size * 0.42f)) {
            if (playing) {
                // The pause glyph is two bars, each 28% of the glyph width, pinned to the left and
                // right edges of the glyph box.
                val bar = this.size.width * 0.28f
                drawRoundRect(color, Offset(0f, 0f), androidx.compose.ui.geometry.Size(bar, this.size.height), androidx.compose.ui.geometry.CornerRadius(bar / 3))
                drawRoundRect(color, Offset(this.size.width - bar, 0f), androidx.compose.ui.geometry.Size(bar, this.size.height), androidx.compose.ui.geometry.CornerRadius(bar / 3))
            } else {
                // Inside apply the receiver is the Path, so the Canvas size has to be reached
                // through this@Canvas.
                val path = Path().apply {
                    // The triangle starts at 8% of the width rather than at 0, which shifts it
                    // slightly right within the circle.
                    moveTo(this@Canvas.size.width * 0.08f, 0f)
                    lineTo(this@Canvas.size.width, this@Canvas.size.height / 2)
                    lineTo(this@Canvas.size.width * 0.08f, this@Canvas.size.height)
                    close()
                }
                drawPath(path, color)
            }
        }
    }
}

/** Плашка статуса с цветной точкой. */
@Composable
internal fun StatusChip(title: String, color: Color, modifier: Modifier = Modifier) {
    // The chip colour is used three ways: a 13% fill, a 28% border, and full strength for the dot
    // and text, so one colour argument themes the whole chip.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.13f))
            .border(1.dp, color.copy(alpha = 0.28f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // A 5 dp dot clipped to 50% corners becomes a circle.
        Box(Modifier.size(5.dp).clip(RoundedCornerShape(50)).background(color))
        Text(title, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter, maxLines = 1)
    }
}

/** Счётчик непрочитанного; больше 99 показывается как «99+». */
@Composable
internal fun UnreadBadge(count: Int, background: Color, textColor: Color) {
    // A zero or negative count emits nothing, so callers can always place the badge without
    // checking first.
    if (count <= 0) return
    Box(
        modifier = Modifier
            .widthIn(min = 20.dp).height(20.dp)
            .clip(RoundedCornerShape(50))
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The minimum 20 dp width keeps one- and two-digit counts round. "99+" grows wider through
        // the horizontal padding.
        Text(
            text = if (count > 99) "99+" else "$count",
            modifier = Modifier.padding(horizontal = 6.dp),
            color = textColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
        )
    }
}

/**
 * A rounded panel: the background is clipped to a 16 dp radius and then outlined with the divider
 * colour in the same shape, so the fill and border corners line up.
 */
@Composable
internal fun SupportGlassCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = LocalChatColors.current
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface.copy(alpha = 0.86f))
            .border(1.dp, colors.divider, RoundedCornerShape(16.dp)),
    ) {
        content()
    }
}

/**
 * Lays out a full-width, padded header line whose children are centred vertically and spaced 10 dp
 * apart.
 */
@Composable
internal fun HeaderRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content()
    }
}

/**
 * Sets only the height, so it adds vertical space in a Column and has zero width when used inside
 * a Row.
 */
@Composable
internal fun ColumnScopeSpacer(height: Dp) {
    Spacer(Modifier.height(height))
}

/**
 * Stacks a 16 sp semibold title over a 12 sp subtitle. The caller picks the subtitle colour, for
 * example to show online status.
 */
@Composable
internal fun ColumnHeader(title: String, subtitle: String, subtitleColor: Color) {
    val colors = LocalChatColors.current
    androidx.compose.foundation.layout.Column {
        Text(title, color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
        Text(subtitle, color = subtitleColor, fontSize = 12.sp, fontFamily = inter)
    }
}
