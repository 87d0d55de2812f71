package com.tordato.helpdesk.support.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** 单条画笔笔画：一组点 + 颜色 + 宽度 */
internal data class Stroke(
    val points: MutableList<Offset>,
    val color: Color,
    val width: Float,
)
