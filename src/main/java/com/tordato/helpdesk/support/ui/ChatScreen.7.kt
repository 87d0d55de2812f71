/*
 * Forwards two chat actions, opening an attachment and retrying a message, to a callback or the
 * repository, keyed by the message's clientId, and draws an animated pending indicator. The
 * helpers hold no state; the indicator's only state is its infinite transition, which lasts while
 * it stays composed.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.SupportRepository

// Reports the clicked attachment as "<clientId>:<blobId>".
private fun openAttachment(
    onAttachmentClick: (String) -> Unit,
    message: Message,
    attachment: Attachment,
) {
    // For example, clientId "c1" and blobId "b9" reach the callback as "c1:b9".
    onAttachmentClick(message.clientId + ":" + attachment.blobId)
}

private fun retryMessage(
    repository: SupportRepository,
    message: Message,
) {
    // Only the clientId is passed, so the repository must find the message by that key.
    repository.retry(message.clientId)
}

// Small hovering saucer shown while a message is pending.
@Composable
private fun PendingUfo(color: Color) {
    val transition = rememberInfiniteTransition(label = "pending-ufo")
    // Lift runs from -1.5 to 1.5 over 1200 ms and back in reverse, giving a continuous bob.
    val lift by transition.animateFloat(
        initialValue = -1.5f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pending-ufo-lift",
    )
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .graphicsLayer { translationY = lift },
    ) {
        // X positions scale from half the width, so a shape spanning a to b times center is
        // symmetric when a + b = 2.
        val center = size.width / 2f
        val glow = color.copy(alpha = 0.18f)
        // The glow is drawn first so the body oval drawn next covers its upper edge.
        drawOval(
            color = glow,
            topLeft = Offset(center * 0.42f, size.height * 0.6f),
            size = Size(center * 1.16f, size.height * 0.25f),
        )
        drawOval(
            color = color,
            topLeft = Offset(center * 0.22f, size.height * 0.43f),
            size = Size(center * 1.56f, size.height * 0.28f),
        )
        drawCircle(
            color = color.copy(alpha = 0.82f),
            radius = size.height * 0.17f,
            center = Offset(center, size.height * 0.56f),
            style = Stroke(width = 1.3.dp.toPx()),
        )
        drawLine(
            color = color.copy(alpha = 0.4f),
            start = Offset(center * 0.65f, size.height * 0.73f),
            end = Offset(center * 0.82f, size.height * 0.94f),
            strokeWidth = 1.2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // This mirrors the previous line about center: 1 ± 0.35 at the top and 1 ± 0.18 at the
        // bottom.
        drawLine(
            color = color.copy(alpha = 0.4f),
            start = Offset(center * 1.35f, size.height * 0.73f),
            end = Offset(center * 1.18f, size.height * 0.94f),
            strokeWidth = 1.2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}
