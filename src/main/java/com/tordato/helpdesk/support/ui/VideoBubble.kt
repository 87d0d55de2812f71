/*
 * Shows a chat message's video as a fixed-size bubble: a poster image with a play or retry control
 * that downloads the video on tap and then plays it inline. The poster and video start from files
 * already on disk. A missing poster is fetched in an effect, while a missing video is fetched only
 * on click, through the repository, with progress callbacks. All per-bubble state is remembered
 * under the message clientId, so it starts fresh when the composable shows a different message.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.SupportRepository
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun VideoBubble(message: Message, repo: SupportRepository) {
    val colors = LocalChatColors.current
    val scope = rememberCoroutineScope()
    // Prefer the "original" video attachment, otherwise any non-image attachment.
    val original = message.attachments.firstOrNull { it.kind == "original" && !MediaTools.isImage(it.name) }
        ?: message.attachments.firstOrNull { !MediaTools.isImage(it.name) }
    val preview = message.attachments.firstOrNull { it.kind == "preview" && MediaTools.isImage(it.name) }

    // takeIf isFile treats a recorded localPath whose file no longer exists as absent, so the
    // poster or video is fetched again.
    var posterFile by remember(message.clientId) { mutableStateOf(preview?.localPath?.let(::File)?.takeIf { it.isFile }) }
    var localVideo by remember(message.clientId) { mutableStateOf(original?.localPath?.let(::File)?.takeIf { it.isFile }) }
    var showPlayer by remember(message.clientId) { mutableStateOf(false) }
    var loading by remember(message.clientId) { mutableStateOf(false) }
    var progress by remember(message.clientId) { mutableFloatStateOf(0f) }
    var error by remember(message.clientId) { mutableStateOf(false) }

    // Keyed on the preview blobId, so the effect reruns only when the preview blob changes. The
    // null check skips the fetch when the poster was already on disk. If the fetch returns null,
    // the black background shows instead of a poster.
    LaunchedEffect(preview?.blobId) {
        if (posterFile == null && preview != null) {
            posterFile = repo.fetchAttachment(message, preview)
        }
    }
    val poster by rememberPreview(posterFile)

    Box(
        modifier = Modifier
            .width(276.dp)
            .height(206.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local val lets the null check smart-cast it for
        // InlineVideoPlayer.
        val videoFile = localVideo
        if (showPlayer && videoFile != null) {
            InlineVideoPlayer(
                file = videoFile,
                autoPlay = true,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            poster?.let {
                Image(bitmap = it, contentDescription = "Превью видео", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // The overlay covers the whole bubble, so a tap anywhere starts playback or the
            // download.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(enabled = !loading && original != null) {
                        // Clearing error first switches the label back from retry to the play icon
                        // while a new attempt runs.
                        error = false
                        if (localVideo != null) {
                            showPlayer = true
                        } else {
                            // The download runs in the composition's scope, so leaving the
                            // composition cancels it, and the finally block still resets loading.
                            scope.launch {
                                loading = true
                                try {
                                    // The progress ratio is done over total. For example, 512 of
                                    // 2048 bytes gives 0.25, which is shown as 25%. A total of
                                    // zero or less shows 0%. The non-null assertion holds because
                                    // the click is disabled when original is null.
                                    localVideo = repo.fetchAttachment(message, original!!) { done, total ->
                                        progress = if (total > 0) done.toFloat() / total else 0f
                                    }
                                    // A file opens the player immediately. A null result sets
                                    // error, so the overlay offers a retry.
                                    showPlayer = localVideo != null
                                    error = localVideo == null
                                } finally {
                                    // Resetting loading in finally re-enables the click even if
                                    // the fetch throws.
                                    loading = false
                                }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While loading, the spinner and percentage replace the play or retry label.
                if (loading) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(36.dp), color = colors.accent, strokeWidth = 2.dp)
                        Text("${(progress * 100).toInt()}%", color = Color.White, fontSize = 12.sp)
                    }
                } else {
                    Text(
                        if (error) "Повторить загрузку" else "▶",
                        modifier = Modifier
                            .clip(RoundedCornerShape(24.dp))
                            .background(Color(0x88000000))
                            .padding(14.dp),
                        color = Color.White,
                        fontSize = if (error) 14.sp else 30.sp,
                    )
                }
            }
        }
    }
}
