/*
 * Renders the compact ticket metadata widgets: priority and category badges, tappable pickers for
 * both, a three-dot typing indicator and an animated placeholder for an empty ticket list. Colors
 * come from a ChatColors palette, and priorityColor gives the badge and the priority picker the
 * same tint for each priority. Both pickers and the badges draw their icons through PriorityBars,
 * UfoGlyph and CategoryGlyph. CategoryGlyph hands off to private DrawScope extensions that place
 * every point as a fraction of the canvas width and height, so one glyph draws correctly at 16dp
 * or 22dp. No state is shared between calls, because each animation lives in the composition slot
 * of the composable that creates it.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority

/**
 * Picks the tint for a priority. HIGH is blended 60% of the way from accent toward danger, so it
 * sits between MEDIUM and CRITICAL. UFO gets the same online color as LOW.
 */
fun priorityColor(priority: TicketPriority, colors: ChatColors): Color = when (priority) {
    TicketPriority.LOW -> colors.online
    TicketPriority.MEDIUM -> colors.accent
    TicketPriority.HIGH -> lerp(colors.accent, colors.danger, 0.6f)
    TicketPriority.CRITICAL -> colors.danger
    TicketPriority.UFO -> colors.online
}

/**
 * Draws `steps` bars of rising height, lit up to `level`. The level change is animated with a
 * bouncy spring, so bars fade in and out rather than switching at once.
 */
@Composable
fun PriorityBars(
    level: Int,
    color: Color,
    modifier: Modifier = Modifier,
    steps: Int = 4
) {
    // Animates toward the integer level as a float. The medium-bouncy spring can overshoot the
    // target for a moment, and the alpha clamp below keeps that from pushing a bar past full
    // opacity.
    val fill by animateFloatAsState(
        targetValue = level.toFloat(),
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 200f),
        label = "priority-level"
    )
    // The component always sets its own 18×12dp size. If a caller's modifier already sets a size
    // earlier in the chain, that size takes precedence.
    Canvas(modifier = modifier.size(width = 18.dp, height = 12.dp)) {
        // Each gap is 12% of the width. With 4 steps there are 3 gaps (36%), which leaves 64%, so
        // each bar is 16% of the width.
        val gap = size.width * 0.12f
        val barWidth = (size.width - gap * (steps - 1)) / steps
        // Bar index i reaches (0.28 + 0.72·(i+1)/steps) of the height. With 4 steps that is 46%,
        // 64%, 82% and 100%, so the last bar is always full height.
        repeat(steps) { index ->
            val fraction = 0.28f + 0.72f * (index + 1) / steps
            val barHeight = size.height * fraction
            // Bars are bottom-aligned by setting y to height minus barHeight. Opacity runs from
            // 0.16 for an unlit bar to 1.0 for a lit one, following how far `fill` passes the
            // bar's index. For example, with fill = 2.5 bars 0 and 1 are fully lit, bar 2 gets
            // 0.16 + 0.5·0.84 = 0.58 and bar 3 stays at 0.16. A level of 0 or less leaves every
            // bar dim, and a level of `steps` or more lights them all.
            drawRect(
                color = color.copy(alpha = 0.16f + (fill - index).coerceIn(0f, 1f) * 0.84f),
                topLeft = Offset(x = index * (barWidth + gap), y = size.height - barHeight),
                size = Size(width = barWidth, height = barHeight)
            )
        }
    }
}

/**
 * Shows a priority as an icon followed by its title, both in the priority's tint.
 */
@Composable
fun PriorityBadge(priority: TicketPriority, colors: ChatColors, modifier: Modifier = Modifier) {
    val color = priorityColor(priority, colors)
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // UFO has no bar icon and shows the saucer glyph instead. UfoGlyph uses the same 18×12dp
        // box as PriorityBars, so the badge keeps one width whichever icon it shows.
        if (priority == TicketPriority.UFO) UfoGlyph(color) else PriorityBars(priority.level, color)
        Text(
            text = priority.title,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter
        )
    }
}

/**
 * Draws the icon for a category on a square canvas, 16dp unless the caller's modifier sizes it
 * first. For example, CategorySelector passes 22dp. The `when` covers every category and has no
 * else branch, so adding a category to the enum makes this fail to compile until it gets a glyph.
 */
@Composable
fun CategoryGlyph(category: TicketCategory, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(16.dp)) {
        when (category) {
            TicketCategory.CRASH -> drawCrashGlyph(color)
            TicketCategory.BUG -> drawBugGlyph(color)
            TicketCategory.SUGGESTION -> drawIdeaGlyph(color)
            TicketCategory.QUESTION -> drawQuestionGlyph(color)
            TicketCategory.ALIEN -> drawAlienGlyph(color)
            TicketCategory.CONNECTION -> drawConnectionGlyph(color)
            TicketCategory.SPEED -> drawSpeedGlyph(color)
            TicketCategory.ACCOUNT -> drawAccountGlyph(color)
            TicketCategory.PRIVACY -> drawPrivacyGlyph(color)
            TicketCategory.COMPAT -> drawCompatGlyph(color)
            TicketCategory.FEEDBACK -> drawFeedbackGlyph(color)
            TicketCategory.OTHER -> drawOtherGlyph(color)
        }
    }
}

/**
 * Draws an outline flying saucer: a half-ellipse dome, a flat oval body and two splayed legs.
 */
@Composable
private fun UfoGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(width = 18.dp, height = 12.dp)) {
        val w = size.width
        val h = size.height
        val stroke = h * 0.1f
        // Compose measures angles clockwise from the 3 o'clock position, with y pointing down. A
        // 180° sweep that starts at 180° therefore traces the upper half of the oval, which forms
        // the dome.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.32f, h * 0.05f),
            size = Size(w * 0.36f, h * 0.72f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // The body oval spans 47%–81% of the height. Its top overlaps the bottom of the dome box
        // (5%–77%), so the dome sits on the body.
        drawOval(
            color = color,
            topLeft = Offset(w * 0.08f, h * 0.47f),
            size = Size(w * 0.84f, h * 0.34f),
            style = Stroke(width = stroke)
        )
        // The legs start just below the oval at 86% height and slant outward to the bottom edge.
        drawLine(color, Offset(w * 0.28f, h * 0.86f), Offset(w * 0.18f, h), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(w * 0.72f, h * 0.86f), Offset(w * 0.82f, h), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

/**
 * Shows a category glyph in accent beside its title in the dimmed text color. The glyph uses
 * CategoryGlyph's default 16dp size.
 */
@Composable
fun CategoryBadge(category: TicketCategory, colors: ChatColors, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        CategoryGlyph(category, colors.accent)
        Text(
            text = category.title,
            color = colors.textDim,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = inter
        )
    }
}

/**
 * Lays out one equal-width cell per priority in a single row. Tapping a cell calls `onSelect` with
 * that priority. The cell's look comes only from `selected`, so the caller must feed the new value
 * back for the highlight to move.
 */
@Composable
fun PrioritySelector(
    selected: TicketPriority,
    onSelect: (TicketPriority) -> Unit,
    colors: ChatColors,
    modifier: Modifier = Modifier,
    showUfo: Boolean = false
) {
    // UFO is listed only when `showUfo` is true. All other priorities always appear, in enum
    // order.
    val items = TicketPriority.entries.filter { it != TicketPriority.UFO || showUfo }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        items.forEach { priority ->
            val isSelected = priority == selected
            val color = priorityColor(priority, colors)
            // Unselected cells shrink to 92%. The stiff spring makes the change quick but still
            // springy. Each animation state belongs to its place in this loop.
            val scale by animateFloatAsState(
                targetValue = if (isSelected) 1f else 0.92f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 1500f),
                label = "priority-scale"
            )
            // The order of the modifiers matters. `weight` gives each cell an equal share of the
            // row. `graphicsLayer` scales only the drawing, so the layout widths stay fixed.
            // `clip` comes before `background` and `clickable`, so the fill and the touch ripple
            // follow the rounded shape. `padding` comes after `clickable`, so the padded area
            // still responds to taps.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) color.copy(alpha = 0.16f) else colors.background)
                    .clickable { onSelect(priority) }
                    .padding(vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A selected cell draws its bars and label in the priority color. All other cells
                // use the dimmed text color, so only one cell is colored at a time.
                PriorityBars(priority.level, if (isSelected) color else colors.textDim)
                Spacer(Modifier.height(4.dp))
                Text(
                    text = priority.title,
                    color = if (isSelected) color else colors.textDim,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter
                )
            }
        }
    }
}

/**
 * Lays out categories as a grid, three to a row. `category` may be null, and in that case no cell
 * is highlighted. As with the priority picker, the highlight follows the value the caller passes
 * back after `onSelect`.
 */
@Composable
fun CategorySelector(
    category: TicketCategory?,
    onSelect: (TicketCategory) -> Unit,
    colors: ChatColors,
    modifier: Modifier = Modifier,
    showAlien: Boolean = false
) {
    // ALIEN is left out unless `showAlien` is true. The enum has twelve entries, since
    // `examples()` covers them all without an else branch. That gives rows of 3, 3, 3 and 2 when
    // ALIEN is hidden and four full rows when it is shown.
    val items = TicketCategory.entries.filter { it != TicketCategory.ALIEN || showAlien }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // `chunked(3)` makes the last row shorter whenever the count is not a multiple of three.
        items.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { item ->
                    val isSelected = item == category
                    val scale by animateFloatAsState(
                        targetValue = if (isSelected) 1f else 0.94f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 1500f),
                        label = "category-scale"
                    )
                    // The selected cell rises 3 units upward with a high-bouncy spring.
                    // translationY is in pixels, not dp, so the lift looks smaller on denser
                    // screens.
                    val lift by animateFloatAsState(
                        targetValue = if (isSelected) -3f else 0f,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioHighBouncy, stiffness = 1500f),
                        label = "category-lift"
                    )
                    // The modifier order follows the same rule as in PrioritySelector. Here the
                    // highlight always uses the accent color rather than a color per category.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .graphicsLayer { scaleX = scale; scaleY = scale; translationY = lift }
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) colors.accent.copy(alpha = 0.16f) else colors.background)
                            .clickable { onSelect(item) }
                            .padding(vertical = 10.dp, horizontal = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Passing a 22dp size here overrides CategoryGlyph's default of 16dp,
                        // because the caller's size comes first in the chain.
                        CategoryGlyph(item, if (isSelected) colors.accent else colors.textDim, Modifier.size(22.dp))
                        Spacer(Modifier.height(5.dp))
                        // `maxLines = 1` keeps every cell one line tall, so the cells in a row
                        // stay the same height whatever the title length.
                        Text(
                            text = item.title,
                            color = if (isSelected) colors.accent else colors.textDim,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = inter,
                            maxLines = 1
                        )
                    }
                }
                // Fills the empty slots in a short final row with weighted spacers. For example, a
                // last row of 2 gets one spacer, so its two cells stay one third wide instead of
                // stretching to halves.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shows three small dots that pulse one after another.
 */
@Composable
fun TypingDots(color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One infinite transition drives all three dots. Each dot starts later, once, at 0, 140 and
        // 280 ms, and then keeps the same period, which makes the pulse travel left to right.
        val transition = rememberInfiniteTransition(label = "typing")
        repeat(3) { index ->
            val alpha by transition.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 600, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(index * 140)
                ),
                label = "typing-dot-$index"
            )
            // The same animated value sets both opacity and scale. A dot therefore shrinks to 30%
            // size and 30% opacity at its lowest and returns to full at its peak. A 50% corner
            // radius makes the 5dp box a circle.
            Box(
                Modifier
                    .size(5.dp)
                    .graphicsLayer { this.alpha = alpha; scaleX = alpha; scaleY = alpha }
                    .clip(RoundedCornerShape(50))
                    .background(color)
            )
        }
    }
}

/**
 * Placeholder for an empty ticket list. It shows concentric rings that pulse slowly above the
 * given label, followed by a blinking underscore cursor.
 */
@Composable
fun EmptyTicketsGlyph(colors: ChatColors, label: String, modifier: Modifier = Modifier) {
    // Both animations come from one transition. `breath` goes between 0.35 and 1 every 1.4 s, and
    // `cursor` fades between 1 and 0 every 0.9 s, reversing at each end.
    val transition = rememberInfiniteTransition(label = "empty-tickets")
    val breath by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "empty-pulse"
    )
    val cursor by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "empty-cursor"
    )
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(56.dp)) {
            // The canvas is 56dp square, so maxRadius is 28dp in pixels. Circles are centered on
            // the canvas by default.
            val maxRadius = size.minDimension / 2f
            // Ring r has alpha 0.10·(3−r)·breath and radius maxRadius − (3−r)·3px. Ring 0 is the
            // faintest-large at 0.30 alpha, shrunk by 9px. Ring 2 is the largest at 0.10 alpha,
            // shrunk by 3px. The rings are filled discs, so their overlap builds up opacity toward
            // the middle.
            repeat(3) { ring ->
                drawCircle(
                    color = colors.accent.copy(alpha = 0.10f * (3 - ring) * breath),
                    radius = maxRadius - (3 - ring) * 3f
                )
            }
            // A solid core at 14% of the radius and a thin outline at 62% do not depend on
            // `breath`, so they stay steady while the rings pulse. The stroke width is 1.4 pixels.
            drawCircle(colors.accent.copy(alpha = 0.80f), radius = maxRadius * 0.14f)
            drawCircle(
                color = colors.accent.copy(alpha = 0.35f),
                radius = maxRadius * 0.62f,
                style = Stroke(width = 1.4f)
            )
        }
        Spacer(Modifier.height(14.dp))
        Row {
            Text(
                text = label,
                color = colors.textDim,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = inter
            )
            // The cursor is a separate Text so that only its alpha animates while the label stays
            // steady.
            Text(
                text = "_",
                color = colors.accent.copy(alpha = cursor),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter
            )
        }
    }
}

/**
 * Returns short Russian sample phrases for each category. Most categories have five, OTHER has
 * four and ALIEN has one. A new list is built on every call.
 */
fun TicketCategory.examples(): List<String> = when (this) {
    TicketCategory.CRASH -> listOf(
        "Приложение закрывается при запуске",
        "Вылетает при выборе сервера",
        "Падает после обновления",
        "Чёрный экран и выход",
        "Крэш при открытии чата"
    )
    TicketCategory.BUG -> listOf(
        "Кнопка не нажимается в настройках",
        "Неверно показывает трафик",
        "Тема не применяется",
        "Пропал значок в шторке",
        "Мигает экран при подключении"
    )
    TicketCategory.SUGGESTION -> listOf(
        "Добавьте виджет на экран",
        "Хочу тёмную тему посветлее",
        "Новый график нагрузки",
        "Таймер отключения",
        "Другой порядок устройств"
    )
    TicketCategory.QUESTION -> listOf(
        "Как работает Live?",
        "Чем отличаются серверы?",
        "Как привязать сервер?",
        "Почему не работает UDP?",
        "Как поставить на второй телефон?"
    )
    TicketCategory.ALIEN -> listOf(
        "Сообщение от оператора"
    )
    TicketCategory.CONNECTION -> listOf(
        "Компьютер вне сети на LTE",
        "Не завершается привязка телефона",
        "Подключилось, но интернета нет",
        "Не поднимается после перезагрузки",
        "Сервер пропадает из списка"
    )
    TicketCategory.SPEED -> listOf(
        "Низкая скорость на мобильном интернете",
        "Видео грузится рывками",
        "Сервер FI тормозит по вечерам",
        "Часто пропадает сеть на ходу",
        "Пинг в играх скачет"
    )
    TicketCategory.ACCOUNT -> listOf(
        "Как продлить доступ?",
        "Меня отключили от сервиса",
        "Не пришёл ключ",
        "Хочу пригласить друга",
        "Лимит устройств — что делать?"
    )
    TicketCategory.PRIVACY -> listOf(
        "Подозреваю утечку DNS",
        "Сайт видит мой настоящий IP",
        "Какие данные вы храните?",
        "Уведомление о неизвестном входе",
        "Как отозвать доступ телефона?"
    )
    TicketCategory.COMPAT -> listOf(
        "Не приходит уведомление о нагрузке",
        "Не подключается Linux-сервер",
        "Игра не заходит на сервер",
        "Не работает на Xiaomi/HyperOS",
        "Нет показаний GPU"
    )
    TicketCategory.FEEDBACK -> listOf(
        "Спасибо, всё летает!",
        "Отличное приложение",
        "Нравится оформление",
        "Стало заметно лучше после обновления",
        "Просто хочу сказать спасибо"
    )
    TicketCategory.OTHER -> listOf(
        "Хочу о чём-то спросить",
        "Не нашёл подходящую категорию",
        "Сотрудничество",
        "Коротко о важном"
    )
}

/**
 * Warning triangle with an exclamation mark. The stroke is 10% of the height, with round joins so
 * the corners are softened.
 */
private fun DrawScope.drawCrashGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val triangle = Path().apply {
        moveTo(w * 0.5f, h * 0.06f)
        lineTo(w * 0.96f, h * 0.92f)
        lineTo(w * 0.04f, h * 0.92f)
        close()
    }
    val style = Stroke(width = h * 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    drawPath(triangle, tint, style = style)
    // The exclamation stem runs from 36% to 64% of the height. The dot below it is a filled circle
    // at 80%.
    drawLine(tint, Offset(w * 0.5f, h * 0.36f), Offset(w * 0.5f, h * 0.64f), strokeWidth = h * 0.1f, cap = StrokeCap.Round)
    drawCircle(tint, radius = h * 0.055f, center = Offset(w * 0.5f, h * 0.8f))
}

/**
 * Beetle made of an oval body, two antennae and three legs on each side, all in outline.
 */
private fun DrawScope.drawBugGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    drawOval(
        color = tint,
        topLeft = Offset(w * 0.28f, h * 0.3f),
        size = Size(w * 0.44f, h * 0.52f),
        style = Stroke(width = h * 0.09f)
    )
    // The antennae start 8% of the width either side of center, just above the body top at 30%
    // height, and fan outward to 22% off center near the top edge.
    drawLine(tint, Offset(w * 0.5f - w * 0.08f, h * 0.28f), Offset(w * 0.5f - w * 0.22f, h * 0.06f), strokeWidth = h * 0.06f, cap = StrokeCap.Round)
    drawLine(tint, Offset(w * 0.5f + w * 0.08f, h * 0.28f), Offset(w * 0.5f + w * 0.22f, h * 0.06f), strokeWidth = h * 0.06f, cap = StrokeCap.Round)
    repeat(3) { index ->
        val y = h * 0.56f + (index - 1) * h * 0.15f
        // Leg index 0, 1 and 2 gives y = 41%, 56% and 71% of the height, with a slope of −7%, 0
        // and +7%. The front legs point up, the middle legs are level and the back legs point
        // down. The inner ends start at 27% and 73% of the width, on the body edge.
        val spread = h * 0.07f * (index - 1)
        drawLine(tint, Offset(w * 0.27f, y), Offset(w * 0.04f, y + spread), strokeWidth = h * 0.055f, cap = StrokeCap.Round)
        drawLine(tint, Offset(w * 0.73f, y), Offset(w * 0.96f, y + spread), strokeWidth = h * 0.055f, cap = StrokeCap.Round)
    }
}

/**
 * Light bulb: a circle with two base lines beneath it and three short rays above.
 */
private fun DrawScope.drawIdeaGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val cx = w * 0.5f
    val bulbY = h * 0.42f
    val r = w * 0.26f
    drawCircle(color = tint, radius = r, center = Offset(cx, bulbY), style = Stroke(width = h * 0.09f))
    // The upper base line sits just under the bulb at 0.9·r below its center. The lower, shorter
    // line is close to the bottom edge.
    drawLine(tint, Offset(cx - r * 0.4f, bulbY + r * 0.9f), Offset(cx + r * 0.4f, bulbY + r * 0.9f), strokeWidth = h * 0.07f, cap = StrokeCap.Round)
    drawLine(tint, Offset(cx - r * 0.3f, h * 0.92f), Offset(cx + r * 0.3f, h * 0.92f), strokeWidth = h * 0.06f, cap = StrokeCap.Round)
    // Rays at 195°, 250° and 305°. In Compose's clockwise, y-down angles these point upper-left,
    // almost straight up and upper-right. Each ray runs from 1.25r to 1.7r from the bulb center,
    // leaving a gap after the outline.
    repeat(3) { index ->
        val angle = Math.toRadians((195f + index * 55f).toDouble())
        val inner = r * 1.25f
        val outer = r * 1.7f
        drawLine(
            tint,
            Offset(cx + (inner * cos(angle)).toFloat(), bulbY + (inner * sin(angle)).toFloat()),
            Offset(cx + (outer * cos(angle)).toFloat(), bulbY + (outer * sin(angle)).toFloat()),
            strokeWidth = h * 0.05f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Question mark made of an open arc, a short stem and a dot.
 */
private fun DrawScope.drawQuestionGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = h * 0.09f
    // The arc starts at 205° and sweeps 245° clockwise, ending at 450° (90°), which is the bottom
    // of its oval. The oval spans 5%–60% of the height, so the stem below picks up near where the
    // arc ends.
    drawArc(
        color = tint,
        startAngle = 205f,
        sweepAngle = 245f,
        useCenter = false,
        topLeft = Offset(w * 0.22f, h * 0.05f),
        size = Size(w * 0.56f, h * 0.55f),
        style = Stroke(width = stroke, cap = StrokeCap.Round)
    )
    drawLine(tint, Offset(w * 0.55f, h * 0.53f), Offset(w * 0.5f, h * 0.7f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawCircle(tint, radius = h * 0.055f, center = Offset(w * 0.5f, h * 0.88f))
}

/**
 * Alien head outline with two filled eyes.
 */
private fun DrawScope.drawAlienGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    // Two mirrored cubic curves run from the top center down to a point at 95% height and back up,
    // forming the tapered head shape.
    val head = Path().apply {
        moveTo(w * 0.5f, h * 0.05f)
        cubicTo(w * 0.12f, h * 0.05f, w * 0.12f, h * 0.58f, w * 0.5f, h * 0.95f)
        cubicTo(w * 0.88f, h * 0.58f, w * 0.88f, h * 0.05f, w * 0.5f, h * 0.05f)
        close()
    }
    drawPath(head, tint, style = Stroke(width = h * 0.08f, join = StrokeJoin.Round))
    // `drawOval` with no style fills, so the eyes are solid while the head is only outlined.
    drawOval(tint, Offset(w * 0.25f, h * 0.36f), Size(w * 0.18f, h * 0.28f))
    drawOval(tint, Offset(w * 0.57f, h * 0.36f), Size(w * 0.18f, h * 0.28f))
}

/**
 * Plug and socket halves facing each other, with a lightning bolt drawn between them.
 */
private fun DrawScope.drawConnectionGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = h * 0.09f
    // Left half: a cable stub to x = 30%, a vertical plate and two prongs reaching to 46%.
    drawLine(tint, Offset(w * 0.04f, h * 0.5f), Offset(w * 0.3f, h * 0.5f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(tint, Offset(w * 0.3f, h * 0.3f), Offset(w * 0.3f, h * 0.7f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(tint, Offset(w * 0.3f, h * 0.38f), Offset(w * 0.46f, h * 0.38f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(tint, Offset(w * 0.3f, h * 0.62f), Offset(w * 0.46f, h * 0.62f), strokeWidth = stroke, cap = StrokeCap.Round)
    // Right half: a cable coming in from the right edge, and an arc from 90° sweeping 180° through
    // 180°. That is the left half of its oval, forming a cup that faces the prongs.
    drawLine(tint, Offset(w * 0.96f, h * 0.5f), Offset(w * 0.72f, h * 0.5f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawArc(
        color = tint,
        startAngle = 90f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(w * 0.58f, h * 0.3f),
        size = Size(w * 0.28f, h * 0.4f),
        style = Stroke(width = stroke, cap = StrokeCap.Round)
    )
    // The bolt is an open zigzag polyline. It is never closed, so only its line is stroked, with
    // round caps at both ends.
    val bolt = Path().apply {
        moveTo(w * 0.56f, h * 0.1f)
        lineTo(w * 0.5f, h * 0.45f)
        lineTo(w * 0.58f, h * 0.45f)
        lineTo(w * 0.5f, h * 0.9f)
    }
    drawPath(bolt, tint, style = Stroke(width = stroke * 0.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Speedometer: a dial arc with a needle, a hub and tick marks.
 */
private fun DrawScope.drawSpeedGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = h * 0.09f
    // The arc runs from 160° through 220° to 380° (20°), leaving a 140° opening at the bottom. Its
    // box spans 12%–96% of the height, so its center is at 54%, the same point used as the needle
    // pivot below.
    drawArc(
        color = tint,
        startAngle = 160f,
        sweepAngle = 220f,
        useCenter = false,
        topLeft = Offset(w * 0.08f, h * 0.12f),
        size = Size(w * 0.84f, h * 0.84f),
        style = Stroke(width = stroke, cap = StrokeCap.Round)
    )
    val center = Offset(w * 0.5f, h * 0.54f)
    // The needle points up and to the right, toward the fast end of the dial.
    drawLine(tint, center, Offset(w * 0.74f, h * 0.3f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawCircle(tint, radius = h * 0.075f, center = center)
    // риски шкалы
    repeat(4) { index ->
        val angle = Math.toRadians(200.0 + index * 47.0)
        // The ticks run from 34% to 42% of the canvas size out from the pivot, inside the arc's
        // radius of 42%. Width and height are scaled separately, so the ticks follow an ellipse on
        // a canvas that is not square.
        val inner = 0.34f
        val outer = 0.42f
        drawLine(
            tint,
            Offset(center.x + (w * inner * cos(angle)).toFloat(), center.y + (h * inner * sin(angle)).toFloat()),
            Offset(center.x + (w * outer * cos(angle)).toFloat(), center.y + (h * outer * sin(angle)).toFloat()),
            strokeWidth = stroke * 0.6f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Profile avatar: an outer ring, a head circle and a shoulder arc.
 */
private fun DrawScope.drawAccountGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = h * 0.09f
    drawCircle(color = tint, radius = w * 0.46f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(width = stroke))
    drawCircle(color = tint, radius = w * 0.14f, center = Offset(w * 0.5f, h * 0.4f), style = Stroke(width = stroke))
    // Starting at 200° and sweeping 140° to 340° covers the top of the oval between its upper-left
    // and upper-right. That gives the curve of the shoulders under the head.
    drawArc(
        color = tint,
        startAngle = 200f,
        sweepAngle = 140f,
        useCenter = false,
        topLeft = Offset(w * 0.27f, h * 0.56f),
        size = Size(w * 0.46f, h * 0.42f),
        style = Stroke(width = stroke, cap = StrokeCap.Round)
    )
}

/**
 * Shield outline with a keyhole in the middle.
 */
private fun DrawScope.drawPrivacyGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = h * 0.09f
    // Straight sides run down to 55% of the height. Two mirrored cubic curves then meet at the
    // bottom point at 96%, and close() joins the last side back to the top.
    val shield = Path().apply {
        moveTo(w * 0.5f, h * 0.05f)
        lineTo(w * 0.9f, h * 0.2f)
        lineTo(w * 0.86f, h * 0.55f)
        cubicTo(w * 0.82f, h * 0.78f, w * 0.64f, h * 0.9f, w * 0.5f, h * 0.96f)
        cubicTo(w * 0.36f, h * 0.9f, w * 0.18f, h * 0.78f, w * 0.14f, h * 0.55f)
        lineTo(w * 0.1f, h * 0.2f)
        close()
    }
    drawPath(shield, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
    // The keyhole is a filled circle at 42% height with a stroked slot running down to 68%.
    drawCircle(tint, radius = w * 0.09f, center = Offset(w * 0.5f, h * 0.42f))
    drawLine(tint, Offset(w * 0.5f, h * 0.48f), Offset(w * 0.5f, h * 0.68f), strokeWidth = stroke, cap = StrokeCap.Round)
}

/**
 * Two overlapping outlined rounded rectangles of the same size, offset diagonally.
 */
private fun DrawScope.drawCompatGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = h * 0.09f
    val phoneW = w * 0.52f
    val phoneH = h * 0.52f
    drawRoundRect(
        color = tint,
        topLeft = Offset(w * 0.06f, h * 0.1f),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(h * 0.1f),
        style = Stroke(width = stroke)
    )
    // The second rectangle is moved by (0.36w, 0.28h), so it ends at 94% of the width and 90% of
    // the height. Both are outlines, so the first shows through where they overlap.
    drawRoundRect(
        color = tint,
        topLeft = Offset(w * 0.42f, h * 0.38f),
        size = Size(phoneW, phoneH),
        cornerRadius = CornerRadius(h * 0.1f),
        style = Stroke(width = stroke)
    )
}

/**
 * Heart outline. Two cubic curves start from the bottom tip at 88% height, meet at the center dip
 * at 30% and return to the tip.
 */
private fun DrawScope.drawFeedbackGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    val heart = Path().apply {
        moveTo(w * 0.5f, h * 0.88f)
        cubicTo(w * 0.02f, h * 0.56f, w * 0.1f, h * 0.08f, w * 0.5f, h * 0.3f)
        cubicTo(w * 0.9f, h * 0.08f, w * 0.98f, h * 0.56f, w * 0.5f, h * 0.88f)
        close()
    }
    drawPath(heart, tint, style = Stroke(width = h * 0.09f, join = StrokeJoin.Round))
}

/**
 * Speech bubble with three dots and a tail.
 */
private fun DrawScope.drawOtherGlyph(tint: Color) {
    val w = size.width
    val h = size.height
    drawRoundRect(
        color = tint,
        topLeft = Offset(w * 0.04f, h * 0.16f),
        size = Size(w * 0.92f, h * 0.62f),
        cornerRadius = CornerRadius(h * 0.2f),
        style = Stroke(width = h * 0.08f)
    )
    // The dots sit at 30%, 50% and 70% of the width on the bubble's vertical center line, which is
    // 16% + 62%/2 = 47%.
    repeat(3) { index ->
        drawCircle(tint, radius = h * 0.06f, center = Offset(w * (0.3f + index * 0.2f), h * 0.47f))
    }
    // The tail starts at the bubble's bottom edge (78%) and slants down-left, close to the bottom
    // of the canvas.
    drawLine(tint, Offset(w * 0.3f, h * 0.78f), Offset(w * 0.22f, h * 0.95f), strokeWidth = h * 0.08f, cap = StrokeCap.Round)
}
