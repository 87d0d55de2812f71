/*
 * Shows a video inline from a direct Uri or a readable cached file, hosting a platform VideoView
 * inside Compose. A DisposableEffect keyed on the source, lifecycle owner and autoplay flag resets
 * the state, attaches the listeners and loads the Uri, and tears all of it down before the next
 * run. A polling loop keeps the playing flag in step with the player. An overlay shows an error, a
 * spinner, or a play glyph with a tap layer.
 */
package com.tordato.helpdesk.support.ui

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.delay

/** Inline video playback from the local attachment cache. */
@Composable
fun InlineVideoPlayer(
    file: File? = null,
    uri: Uri? = null,
    autoPlay: Boolean = false,
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(16f / 9f),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A given uri always wins; the file is used only if it is a readable regular file, otherwise
    // the source is null and the cache failure message is shown.
    val videoUri = uri ?: file?.takeIf { it.isFile && it.canRead() }?.let(Uri::fromFile)
    // Remembered so recompositions reuse one player, which AndroidView's factory hands back as-is.
    val videoView = remember { VideoView(context) }
    val mediaController = remember { MediaController(context) }
    var prepared by remember { mutableStateOf(false) }
    var failureMessage by remember { mutableStateOf<String?>(null) }
    var isPlaying by remember { mutableStateOf(false) }

    // When a key changes, the previous onDispose stops playback first, then this block clears the
    // three state flags so an old error or spinner state never carries over.
    DisposableEffect(videoView, videoUri, lifecycleOwner, autoPlay) {
        prepared = false
        isPlaying = false
        failureMessage = null

        videoView.setMediaController(mediaController)
        // Autoplay starts only if the screen is at least RESUMED when preparation finishes.
        videoView.setOnPreparedListener { _ ->
            prepared = true
            // Only preload; start playback on explicit user action unless autoplay is enabled.
            if (autoPlay && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                videoView.start()
                isPlaying = true
            }
        }
        // Returning true marks the error as handled, so VideoView shows no dialog of its own.
        videoView.setOnErrorListener { _, _, _ ->
            prepared = false
            isPlaying = false
            failureMessage = "Видео не удалось открыть"
            true
        }
        if (videoUri == null) {
            failureMessage = "Видео недоступно в кеше"
        } else {
            videoView.setVideoURI(videoUri)
        }

        // Pausing on ON_PAUSE or ON_STOP has no matching resume; playback restarts only when the
        // user taps.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                if (videoView.isPlaying) videoView.pause()
                isPlaying = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            videoView.stopPlayback()
            videoView.setOnPreparedListener(null)
            videoView.setOnErrorListener(null)
        }
    }

    // Keep playback state in sync with the platform player.
    LaunchedEffect(prepared, videoUri) {
        // The state is re-read on each pass, so an error ends the loop; a video reaching its end
        // shows the play glyph again within about 200 ms.
        while (prepared && failureMessage == null) {
            isPlaying = videoView.isPlaying
            delay(200)
        }
    }

    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { videoView },
            modifier = Modifier.fillMaxSize(),
        )
        // The first true branch wins: an error hides both the spinner and the glyph.
        when {
            failureMessage != null -> Text(failureMessage!!, color = Color.White)
            !prepared -> CircularProgressIndicator(color = Color.White)
            !isPlaying -> Text(
                "▶",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }
        // This transparent layer exists only while the video is ready and paused, so during
        // playback taps reach the VideoView itself.
        if (prepared && !isPlaying && failureMessage == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickableWithoutRipple {
                        videoView.start()
                        isPlaying = true
                    },
            )
        }
    }
}

/**
 * A null indication removes the ripple, leaving the tap layer invisible.
 */
private fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier = this.clickable(
    interactionSource = MutableInteractionSource(),
    indication = null,
    onClick = onClick,
)
