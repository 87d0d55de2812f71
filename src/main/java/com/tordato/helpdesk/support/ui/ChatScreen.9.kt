/*
 * Helpers for attachments in chat messages. A click is routed three ways: voice attachments toggle
 * playback, files already on disk are opened, and anything else is downloaded. A download fills
 * caller-owned Compose states, so the calling composable recomposes as the loading flag, file and
 * progress change. The download placeholder reads that progress and draws either a filling ring or
 * a spinning arc, with a label under it.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.SupportRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Загружает вложение один раз: пропускает, если загрузка уже идёт или файл уже получен.
private fun fetchAttachmentView(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    fileState: MutableState<File?>,
    repository: SupportRepository,
    message: Message,
    attachment: Attachment,
    progressState: MutableState<Float>,
) {
    if (loadingState.value || fileState.value != null) return
    loadingState.value = true
    scope.launch {
        // The callback turns bytes into a fraction. For example, 512 of 2048 gives 0.25. When the
        // total is zero or negative (unknown), progress stays at 0, so the placeholder keeps
        // spinning.
        fileState.value = repository.fetchAttachment(message, attachment) { downloaded, total ->
            progressState.value = if (total > 0) downloaded / total.toFloat() else 0f
        }
        // The loading flag is cleared only after the fetch returns and the file state has been
        // set. Until then, repeat clicks are ignored by the guard at the top.
        loadingState.value = false
    }
}

private fun toggleVoicePlayback(
    playbackState: VoicePlaybackState,
    isPlaying: Boolean,
    messageId: String,
) {
    // Tapping the message that is playing clears playingId, which stops it. Tapping any other
    // message replaces playingId, so one shared state allows only one message to play at a time.
    // Progress resets either way, so the new clip starts from zero.
    playbackState.playingId = if (isPlaying) null else messageId
    playbackState.progress = 0f
}

private fun handleAttachmentClick(
    isVoice: Boolean,
    onTogglePlayback: () -> Unit,
    localFile: File?,
    onOpen: (Attachment) -> Unit,
    attachment: Attachment,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    fileState: MutableState<File?>,
    repository: SupportRepository,
    message: Message,
    progressState: MutableState<Float>,
) {
    // Voice attachments are checked first, so they toggle playback even when a local file exists.
    // Other attachments open only once downloaded and otherwise start a download.
    if (isVoice) {
        onTogglePlayback()
    } else if (localFile != null) {
        onOpen(attachment)
    } else {
        fetchAttachmentView(scope, loadingState, fileState, repository, message, attachment, progressState)
    }
}

@Composable
private fun DownloadStub(determinate: Boolean, percent: Float, size: Long, isOriginal: Boolean) {
    val palette = LocalChatColors.current
    val spin = rememberInfiniteTransition(label = "dl-spin")
    // The angle sweeps 0 to 360 degrees every 1000 ms at constant speed. It drives the
    // indeterminate spinner below.
    val angle by spin.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "dl-spin-angle",
    )
    // The ring follows a smoothed copy of percent, so jumps between progress callbacks are
    // animated.
    val animatedPercent by animateFloatAsState(percent, label = "dl-progress")
    Box(contentAlignment = Alignment.Center) {
        if (determinate) {
            Canvas(modifier = Modifier.size(46.dp)) {
                val strokeWidth = 2.6.dp.toPx()
                // Below 1% the ring would be nearly empty, so a rotating 100-degree arc is shown
                // instead. For example, 0.3 draws a faint full track plus a 108-degree arc
                // starting at the top (-90 degrees).
                if (animatedPercent > 0.01f) {
                    drawArc(palette.accent.copy(alpha = 0.22f), 0f, 360f, useCenter = false, style = Stroke(strokeWidth))
                    drawArc(
                        palette.accent, -90f, animatedPercent * 360f, useCenter = false,
                        style = Stroke(strokeWidth, cap = StrokeCap.Round),
                    )
                } else {
                    withTransform({ rotate(angle, center) }) {
                        drawArc(
                            palette.accent, 0f, 100f, useCenter = false,
                            style = Stroke(strokeWidth, cap = StrokeCap.Round),
                        )
                    }
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The label uses the raw percent, not the animated one, and truncates it. For example,
            // 0.357 shows 35%. When not determinate, no ring is drawn and only the glyph appears.
            Text(
                if (determinate) "${(100 * percent).toInt()}%" else "\u2913",
                color = palette.accent, fontSize = 24.sp, fontFamily = inter,
            )
            // The formatted size is followed by the "оригинал" suffix only when the attachment is
            // marked as the original.
            Text(
                formatSize(size) + if (isOriginal) " · оригинал" else "",
                color = palette.textDim, fontSize = 11.sp, fontFamily = inter,
            )
        }
    }
}
