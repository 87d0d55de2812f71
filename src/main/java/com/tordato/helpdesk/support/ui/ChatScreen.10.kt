/*
 * Helpers for a chat screen's message composer: thin getters and setters over Compose MutableState
 * holders, the start and finish steps of voice recording, coroutine launchers for picked files and
 * camera photos, per-video sending, and the lock rail drawn above the mic. startRecording and
 * finishRecording share the recState, locked and cancelling holders, so a recording must start
 * successfully before finishing means anything. Every send goes through the same onSend callback
 * as a list of OutFile, a MessageKind and a text string.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading or writing MutableState.value here is what lets composables that read these holders
 * recompose when the value changes.
 */
internal fun readInputValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun isSending(state: MutableState<Boolean>): Boolean = state.value

internal fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecState(state: MutableState<RecState>): RecState = state.value

private fun isLocked(state: MutableState<Boolean>): Boolean = state.value

private fun setLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCancelling(state: MutableState<Boolean>): Boolean = state.value

private fun setCancelling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readElapsedMs(state: MutableState<Long>): Long = state.value

private fun setElapsedMs(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Vibración solo de día: entre las 8:00 (incluida) y las 20:00.
private fun daytimeHaptic(haptics: HapticFeedback) {
    // The time is read once, so both bounds are checked against the same instant: 7:59 does not
    // vibrate, 8:00 and 19:59 do, and 20:00 does not.
    val time = LocalTime.now()
    if (!time.isBefore(LocalTime.of(8, 0)) && time.isBefore(LocalTime.of(20, 0))) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

private fun startRecording(
    recorder: VoiceRecorder,
    file: File,
    recState: MutableState<RecState>,
    locked: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
    haptics: HapticFeedback,
) {
    // State changes only when start returns true; on false, recState, locked and cancelling keep
    // their old values and there is no vibration.
    if (recorder.start(file)) {
        setRecState(recState, RecState.HELD)
        // Clearing locked and cancelling makes each new recording begin unlocked and not
        // cancelling, whatever the previous one ended as.
        setLocked(locked, false)
        setCancelling(cancelling, false)
        daytimeHaptic(haptics)
    }
}

private fun finishRecording(
    recorder: VoiceRecorder,
    recState: MutableState<RecState>,
    haptics: HapticFeedback,
    onSend: (List<OutFile>, MessageKind, String) -> Unit,
    locked: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
    discard: Boolean,
) {
    // The state returns to IDLE and the haptic fires before stop is called, whether or not the
    // clip is discarded.
    setRecState(recState, RecState.IDLE)
    daytimeHaptic(haptics)
    val result = recorder.stop(discard)
    // When stop returns null nothing is sent, but the flags below are still reset.
    if (result != null) {
        // A voice message is a single original file that carries its duration and waveform, with
        // empty text.
        onSend(
            listOf(OutFile(result.file.absolutePath, "original", result.durationMs, result.waveform)),
            MessageKind.VOICE,
            "",
        )
    }
    setLocked(locked, false)
    setCancelling(cancelling, false)
}

// Envía cada vídeo como un mensaje propio: miniatura (si se pudo generar) + original.
internal suspend fun sendVideos(
    workDir: File,
    onSend: (List<OutFile>, MessageKind, String) -> Unit,
    files: List<File>,
) {
    // Videos are handled one after another, each producing its own onSend call, so three files
    // give three messages.
    for (f in files) {
        val out = ArrayList<OutFile>()
        val thumb = MediaTools.videoThumbnail(f, workDir)
        // When a thumbnail exists it comes before the original in the list; without one the
        // message holds only the original.
        if (thumb != null) out.add(OutFile(thumb.absolutePath, "preview"))
        out.add(OutFile(f.absolutePath, "original"))
        onSend(out, MessageKind.VIDEO, "")
    }
}

private fun onFilesPicked(
    scope: CoroutineScope,
    onSend: (List<OutFile>, MessageKind, String) -> Unit,
    context: Context,
    workDir: File,
    uris: List<Uri>,
) {
    // An empty selection returns without launching a coroutine.
    if (uris.isEmpty()) return
    scope.launch { sendPickedFiles(uris, onSend, context, workDir) }
}

private fun onPhotoTaken(
    scope: CoroutineScope,
    workDir: File,
    onPhoto: (Uri?) -> Unit,
    bmp: Bitmap?,
) {
    // A null bitmap launches nothing.
    if (bmp == null) return
    scope.launch { sendPhoto(bmp, workDir, onPhoto) }
}

private fun onInputChanged(
    onTyping: () -> Unit,
    inputState: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // The new value is stored on every change, including when the field is cleared, but onTyping
    // fires only for non-empty text.
    setInputValue(inputState, value)
    if (value.text.isNotEmpty()) {
        onTyping()
    }
}

private fun onStopClick(
    recorder: VoiceRecorder,
    recState: MutableState<RecState>,
    haptics: HapticFeedback,
    onSend: (List<OutFile>, MessageKind, String) -> Unit,
    locked: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
) {
    // The stop button always keeps the recording, because it passes discard = false.
    finishRecording(recorder, recState, haptics, onSend, locked, cancelling, discard = false)
}

// Carril del candado sobre el micro: 🔒 + flecha ▲; se resalta con `active`.
@Composable
private fun LockRail(active: Boolean) {
    val colors = LocalChatColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 16.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        Column(
            modifier = Modifier
                .width(34.dp)
                .clip(RoundedCornerShape(17.dp))
                .background(if (active) colors.accent else colors.background)
                .padding(vertical = 7.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒", fontSize = 13.sp)
            Text(
                "▲",
                color = if (active) colors.background else colors.accent,
                fontSize = 9.sp,
                fontFamily = Inter,
            )
        }
    }
}
