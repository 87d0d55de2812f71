/*
 * Voice-message playback for one chat: a single shared state names the clip that plays (keyed
 * "clientId:blobId") and its progress, so starting one clip stops the other. VoicePlayer, composed
 * beside each voice attachment, plays its file with MediaPlayer while the state names its key,
 * reports the progress into the state and clears the state when the clip ends or cannot play.
 */
package com.tordato.helpdesk.support.ui

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.delay

@Stable
class VoicePlaybackState {
    /** The key of the clip that plays, or null. */
    var playingId by mutableStateOf<String?>(null)

    /** How far the playing clip is, from 0 to 1. */
    var progress by mutableFloatStateOf(0f)

    fun play(id: String) {
        playingId = id
        progress = 0f
    }

    fun stop() {
        playingId = null
        progress = 0f
    }
}

/** One playback state per chat screen. */
@Composable
fun rememberVoicePlayback(): VoicePlaybackState = remember { VoicePlaybackState() }

/** Plays [file] while [state] names [key]; draws nothing. */
@Composable
fun VoicePlayer(state: VoicePlaybackState, key: String, file: File?) {
    if (state.playingId != key || file == null) return
    val player = remember(key, file) {
        runCatching { MediaPlayer().apply { setDataSource(file.absolutePath); prepare() } }.getOrNull()
    }
    DisposableEffect(player) {
        if (player == null) {
            state.stop()
        } else {
            player.setOnCompletionListener { if (state.playingId == key) state.stop() }
            player.start()
        }
        onDispose { player?.release() }
    }
    LaunchedEffect(player) {
        while (player != null) {
            runCatching {
                val length = player.duration
                if (length > 0) state.progress = player.currentPosition.toFloat() / length
            }
            delay(100)
        }
    }
}
