/*
 * Draws the status strip shown while a voice message is recording, as one private composable whose
 * colours come from LocalChatColors. Callers drive it entirely through parameters: elapsed time,
 * the amplitude history in levels, and the locked and willCancel flags that choose the trailing
 * control. Inside, two independent animations run: an endless blink on the dot and a spring that
 * follows the newest amplitude to tint a rounded halo. Only the locked branch wires onCancel to a
 * clickable element, while hold mode shows a text hint alone.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.drawRoundRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Recording indicator: a pulsing dot, the elapsed time, a live waveform and
// either a cancel button or a hint line.
@Composable
private fun RecordingIndicator(
    elapsedMillis: Long,
    willCancel: Boolean,
    locked: Boolean,
    levels: List<Int>,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalChatColors.current
    // Pulsing red dot — a slow blink like "recording".
    val pulse = remember { Animatable(1f) }
    // Keyed on Unit, the effect starts once when the indicator enters composition and is cancelled
    // when it leaves, which is what stops the otherwise endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // Each half lasts 500 ms, so one blink from full opacity down to 25% and back takes
            // one second.
            pulse.animateTo(0.25f, tween(500))
            pulse.animateTo(1f, tween(500))
        }
    }
    // The current mic amplitude (0..100 from [levels]) smoothly blooms
    // behind the recording slot, so the indicator breathes with the voice.
    val micLevel = levels.lastOrNull()?.toFloat()?.div(100f) ?: 0f
    // With a last level of 50, micLevel is 0.5 and glow eases toward it rather than jumping on
    // every sample; an empty list targets 0.
    val glow by androidx.compose.animation.core.animateFloatAsState(
        targetValue = micLevel,
        animationSpec = androidx.compose.animation.core
            .spring(stiffness = 200f),
        label = "mic-glow",
    )
    val glowColor = colors.danger
    Row(
        modifier = modifier
            .drawBehind {
                // The threshold skips drawing during near-silence; otherwise alpha runs from about
                // 0.10 up to 0.32, for example 0.21 at a glow of 0.5.
                if (glow > 0.02f) {
                    drawRoundRect(
                        color = glowColor.copy(alpha = 0.10f + glow * 0.22f),
                        cornerRadius =
                            androidx.compose.ui.geometry.CornerRadius(20.dp.toPx()),
                    )
                }
            }
            .clip(RoundedCornerShape(20.dp))
            .background(colors.background)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 9 dp square with 50% corners is a circle whose alpha is read from pulse on every
        // frame.
        Box(
            Modifier.size(9.dp).clip(RoundedCornerShape(50))
                .background(colors.danger.copy(alpha = pulse.value)),
        )
        Text(formatDuration(elapsedMillis), color = colors.text, fontSize = 14.sp,
            fontFamily = inter)
        // Live tail of the amplitude stream — stays fully lit.
        Waveform(
            levels = levels.takeLast(24),
            progress = 1f,
            playedColor = colors.accent,
            remainingColor = colors.accent,
            modifier = Modifier.weight(1f),
        )
        // Locked mode shows an explicit cancel control; hold mode shows the
        // swipe-target hint.
        if (locked) {
            // Clipping before clickable keeps the ripple inside the rounded shape, and padding
            // after it widens the tap area.
            Text(
                text = "Отмена",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onCancel() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = colors.danger,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = inter,
            )
        } else {
            // The hint turns to the danger colour when willCancel says releasing now will discard
            // the recording.
            Text(
                text = if (willCancel) "отпустите — отмена" else "◀ отмена · ▲ закрепить",
                color = if (willCancel) colors.danger else colors.textDim,
                fontSize = 11.sp,
                fontFamily = inter,
            )
        }
    }
}
