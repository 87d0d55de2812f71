/*
 * Draws one small icon into a square Canvas, choosing the shapes with a when over LineIcon. Every
 * coordinate and stroke width is a fraction of the canvas width or height, so the icon scales with
 * the size parameter.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 按钮上的线条图标：纯色、Canvas 绘制，颜色由调用方控制（暂停=竖条、播放=右指
// 三角、作废=斜叉、编辑=铅笔、锁定=锁）。
@Composable
fun LineIconView(icon: LineIcon, color: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // Inside the Canvas, `size` would mean the parameter in dp, so `this.size` is used to read the
    // DrawScope's pixel size.
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        when (icon) {
            LineIcon.PAUSE -> {
                // The two bars are each 0.2w wide, at 0.2w and 0.6w, leaving a 0.2w gap. They run
                // from 0.14h to 0.86h, so they are vertically centred; at 14 px each bar is 2.8 px
                // wide.
                val barW = w * 0.2f
                val barH = h * 0.72f
                val top = h * 0.14f
                drawRect(color, Offset(w * 0.2f, top), Size(barW, barH))
                drawRect(color, Offset(w * 0.6f, top), Size(barW, barH))
            }
            LineIcon.PLAY -> {
                // The path is filled because drawPath gets no Stroke style.
                val tri = Path().apply {
                    moveTo(w * 0.24f, h * 0.12f)
                    lineTo(w * 0.86f, h * 0.5f)
                    lineTo(w * 0.24f, h * 0.88f)
                    close()
                }
                drawPath(tri, color)
            }
            LineIcon.CANCEL -> {
                // Round caps reach half a stroke past each endpoint, so the cross ends just
                // outside 0.18 and 0.82.
                val stroke = h * 0.14f
                drawLine(color, Offset(w * 0.18f, h * 0.18f), Offset(w * 0.82f, h * 0.82f),
                    strokeWidth = stroke, cap = StrokeCap.Round)
                drawLine(color, Offset(w * 0.82f, h * 0.18f), Offset(w * 0.18f, h * 0.82f),
                    strokeWidth = stroke, cap = StrokeCap.Round)
            }
            LineIcon.PENCIL -> {
                val stroke = h * 0.11f
                val pencil = Path().apply {
                    moveTo(w * 0.16f, h * 0.84f)
                    lineTo(w * 0.22f, h * 0.6f)
                    lineTo(w * 0.62f, h * 0.2f)
                    lineTo(w * 0.8f, h * 0.38f)
                    lineTo(w * 0.4f, h * 0.78f)
                    close()
                }
                drawPath(pencil, color, style = Stroke(width = stroke, join = StrokeJoin.Round))
                // This thinner line runs parallel to the outline's edge from (0.62, 0.2) to (0.8,
                // 0.38), marking off the pencil's end.
                drawLine(color, Offset(w * 0.52f, h * 0.30f), Offset(w * 0.70f, h * 0.48f),
                    strokeWidth = stroke * 0.8f, cap = StrokeCap.Round)
            }
            LineIcon.LOCK -> {
                val stroke = h * 0.11f
                drawRoundRect(color, Offset(w * 0.2f, h * 0.46f), Size(w * 0.6f, h * 0.44f),
                    CornerRadius(h * 0.08f), style = Stroke(width = stroke))
                // A start of 180° with a 180° sweep draws the top half of the oval. Its ends sit
                // at y = 0.40h, and the stroke widths bridge the 0.06h gap to the body at 0.46h.
                drawArc(color, 180f, 180f, false, Offset(w * 0.3f, h * 0.10f), Size(w * 0.4f, h * 0.6f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round))
                drawCircle(color, center = Offset(w * 0.5f, h * 0.68f), radius = h * 0.06f)
            }
        }
    }
}

/** The glyphs LineIconView draws. */
enum class LineIcon { PAUSE, PLAY, CANCEL, PENCIL, LOCK }
