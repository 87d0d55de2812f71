/*
 * Gives list items a one-time entrance animation. A saveable registry remembers which keys have
 * already played. The modifier drives an Animatable from 0 to 1 that fades, slides and scales the
 * item through a graphics layer. An unseen key claims its stagger delay inside LaunchedEffect,
 * which also marks it seen, so recycled or restored items show at the finished state.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * 创建并 rememberSaveable 一个 [RevealRegistry]，让列表里连续 recomposition 和进程重建都不重播老入场。
 */
@Composable
fun rememberRevealRegistry(): RevealRegistry =
    rememberSaveable(saver = RevealRegistry.Saver) {
        // Starts empty, and the Saver restores only the most recent keys after recreation.
        RevealRegistry(emptyList())
    }

/**
 * 把"列表项首次出现时的入场动画"抽成一个 Modifier.
 *
 * 用法:
 *   val registry = rememberRevealRegistry()
 *   LazyColumn { items(items) { item ->
 *       ChatCard(modifier = Modifier.revealOnce(registry, item.id)) { ... }
 *   } }
 *
 * [key]    必须是稳定的唯一标识。
 * [direction] -1f 从左侧滑入, 1f 从右侧滑入, 0f 只从底部
 * [distance]  入场位移距离，按当前密度换算为像素
 */
@Composable
fun Modifier.revealOnce(
    registry: RevealRegistry,
    key: String,
    distance: Dp = 22.dp,
    direction: Float = 0f,
    animate: Boolean = true,
): Modifier {
    // 已经播过这条消息的入场动画，或者 animate=false，
    // 就直接进入“已完成态”（progress=1）。组合无副作用：仅在本项从未出现时才在 LaunchedEffect 中领取错峰。
    val alreadySeen = remember(key) { !animate || registry.isSeen(key) }
    // Seen items start at 1f, so the layer below skips every transform from the first frame.
    val anim = remember(key) { Animatable(if (alreadySeen) 1f else 0f) }

    LaunchedEffect(key) {
        if (alreadySeen) return@LaunchedEffect
        // Claiming marks the key seen and returns a delay of 0, 45, 90 … up to 270 ms, depending
        // on how many items entered earlier in the current batch.
        val waitMs = registry.claim(key)
        if (waitMs > 0L) delay(waitMs)
        anim.animateTo(
            targetValue = 1f,
            animationSpec = spring(dampingRatio = 0.86f, stiffness = 400f, visibilityThreshold = 0.001f),
        )
    }

    // 先在 composable 上下文读 density, graphicsLayer lambda 内不能读取 CompositionLocal。
    val density = LocalDensity.current
    val distancePx = with(density) { distance.toPx() }

    return this.graphicsLayer {
        val p = anim.value
        // A nearly settled item keeps default layer properties and draws untransformed.
        if (p >= 0.999f) return@graphicsLayer

        val inverse = 1f - p
        alpha = p.coerceIn(0f, 1f)
        translationY = inverse * distancePx
        // Horizontal travel is 2.5 times the distance: for 22.dp at density 2, which is 44 px,
        // direction -1 starts 110 px left and 44 px low.
        translationX = inverse * direction * distancePx * 2.5f
        val s = 0.96f + p * 0.04f
        scaleX = s
        scaleY = s
        transformOrigin = TransformOrigin(
            pivotFractionX = when {
                // Scaling pivots at the bottom edge, on the side the item slides in from.
                direction > 0f -> 1f
                direction < 0f -> 0f
                else -> 0.5f
            },
            pivotFractionY = 1f,
        )
    }
}

/** Draws [content] in a box that plays the entrance of [revealOnce] once per [key]. */
@Composable
fun RevealOnce(registry: RevealRegistry, key: Any, content: @Composable () -> Unit) {
    Box(Modifier.revealOnce(registry, key.toString())) { content() }
}
