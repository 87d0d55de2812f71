/*
 * A chat input bar in Compose that sends typed text, files picked from documents or the camera,
 * and press-and-hold voice recordings. Text and attach-menu state stay local, while the recording
 * state lives in three MutableState holders (recState, cancelState, lockState) that are handed
 * directly to startRecording and finishRecording so those helpers can change them. The mic
 * button's callbacks drive the recording: a permission check, then the start, then drag flags for
 * cancel and lock, then either a lock or a release with a send flag. While recording, a polling
 * loop copies the recorder's levels and duration into state, and the trailing button switches
 * between mic and send.
 */
package com.tordato.helpdesk.support.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import java.io.File
import kotlinx.coroutines.delay

// Message entry row: text field, attach button and hold-to-record mic.
@Composable
private fun InputBar(
    onSendText: (String) -> Unit,
    onSendFiles: (List<OutFile>, MessageKind, String?) -> Unit,
    onPickedFiles: (List<File>) -> Unit,
    onTyping: () -> Unit = {},
    cacheDir: File
) {
    val colors = LocalChatColors.current
    val ctx = LocalContext.current
    // The scope is handed to the picker, camera and attach-menu helpers so their file work can run
    // outside the launcher callbacks.
    val scope = rememberCoroutineScope()

    // TextFieldValue.Saver keeps both the text and the selection across recreation, while every
    // other flag below resets to its default.
    var text by rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    var plusOpen by remember { mutableStateOf(false) }

    // One recorder lives for as long as InputBar stays composed, and the DisposableEffect below
    // releases it when the bar leaves composition.
    val recorder = remember { VoiceRecorder(ctx) }
    // The holders are kept as objects, not only as delegates, because the helper functions take
    // the MutableState itself and write to it.
    val recState = remember { mutableStateOf(RecState.IDLE) }
    var rec by recState
    val cancelState = remember { mutableStateOf(false) }
    var cancelArmed by cancelState
    val lockState = remember { mutableStateOf(false) }
    var lockArmed by lockState
    var elapsedMs by remember { mutableStateOf(0L) }
    // Only the permission result sets this flag, so the hint stays until a later request is
    // granted.
    var micDenied by remember { mutableStateOf(false) }
    // derivedStateOf recomposes readers only when blankness flips; typing "a" then "ab" changes
    // text twice but changes hasText once.
    val hasText by remember { derivedStateOf { text.text.isNotBlank() } }

    val haptic = LocalHapticFeedback.current
    // True for both HELD and LOCKED, so locking a recording keeps the attach button disabled and
    // the field hidden.
    val isRecording = rec != RecState.IDLE

    DisposableEffect(recorder) { onDispose { recorder.release() } }

    // Permission launcher — denial is remembered for the hint.
    val micPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micDenied = !granted
    }

    // File picker — multi-document
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        sendPickedDocuments(scope, onSendFiles, ctx, cacheDir, uris)
    }

    // Camera preview — single bitmap
    val cam = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bmp ->
        saveBitmap(scope, cacheDir, onPickedFiles, bmp)
    }

    // Sample level and duration while recording
    LaunchedEffect(isRecording) {
        // The loop condition captures isRecording at launch, so the loop runs until the key
        // changes and the effect is cancelled at delay. A 60 ms delay gives about 16 samples per
        // second.
        while (isRecording) {
            recorder.sample()
            elapsedMs = recorder.durationMs
            delay(60)
        }
    }

    // imePadding and navigationBarsPadding keep the row above the keyboard and the system bar.
    Column(
        Modifier
            .background(colors.surface)
            .imePadding()
            .navigationBarsPadding()
    ) {
        // Attach menu — fades in/out
        AnimatedVisibility(
            visible = plusOpen,
            enter = fadeIn(tween(120)),
            exit = fadeOut(tween(120))
        ) {
            // The menu reuses the same launchers, and onClose is its only way to clear plusOpen
            // from inside.
            AttachMenu(
                scope,
                ctx,
                cacheDir,
                onSendFiles,
                onPickedFiles,
                picker,
                cam,
                onClose = { plusOpen = false }
            )
        }

        // Divider
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.divider)
        )

        // Mic hint — shown after the permission was denied
        if (micDenied) {
            // Shown only after a denied request, above the row and below the attach menu.
            Text(
                "Микрофон запрещён. Разрешите его приложению в настройках — и голосовые заработают.",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                color = colors.danger,
                fontSize = 11.sp,
                fontFamily = Inter
            )
        }

        // Lock rail, only while the mic is held
        if (rec == RecState.HELD) LockRail(lockArmed)

        // Bottom alignment keeps the buttons at the lower edge while the field grows up to 140 dp.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // ⊕ attach button — disabled while recording
            Text(
                "+",
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(colors.accent.copy(alpha = 0.1f))
                    .clickable(enabled = !isRecording) { plusOpen = !plusOpen }
                    .padding(top = 4.dp),
                color = colors.accent.copy(alpha = if (isRecording) 0.3f else 1f),
                fontSize = 24.sp,
                fontFamily = Inter,
                textAlign = TextAlign.Center
            )

            // Text field with min/max height; the recording indicator covers it while recording
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
            ) {
                // The field is made invisible through graphicsLayer alpha instead of being
                // removed, so it keeps its height and its content while the indicator covers it.
                // onTyping fires on every value change, and with TextFieldValue that includes
                // cursor and selection moves.
                BasicTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        onTyping()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp, max = 140.dp)
                        .graphicsLayer { alpha = if (isRecording) 0f else 1f }
                        .clip(RoundedCornerShape(17.dp))
                        .background(colors.background)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    textStyle = TextStyle(
                        color = colors.text,
                        fontSize = 15.sp,
                        fontFamily = Inter,
                        lineHeight = 20.sp
                    ),
                    cursorBrush = SolidColor(colors.accent),
                    decorationBox = { innerTextField ->
                        InputDecoration(colors, text, innerTextField)
                    }
                )

                if (isRecording) {
                    // The indicator's callback ends the recording with send set to false, so the
                    // clip is discarded instead of sent.
                    RecordingIndicator(
                        elapsedMs,
                        cancelArmed,
                        rec == RecState.LOCKED,
                        recorder.levels,
                        {
                            finishRecording(recorder, recState, haptic, onSendFiles, cancelState, lockState, false)
                        },
                        Modifier.fillMaxWidth().align(Alignment.Center)
                    )
                }
            }

            // Trailing button: send when has text/locked, else mic
            AnimatedContent(
                targetState = hasText || rec == RecState.LOCKED,
                transitionSpec = {
                    scaleIn(
                        initialScale = 0.4f,
                        animationSpec = spring(dampingRatio = 0.5f)
                    ) + fadeIn(tween(150)) togetherWith
                            scaleOut(targetScale = 0.4f, animationSpec = tween(100)) +
                            fadeOut(tween(90))
                },
                label = "trailing-button"
            ) { showSend ->
                if (showSend) {
                    // This branch shows when there is text or a locked recording. Text wins over a
                    // locked recording, and only the trimmed string goes out, so "  hi \n" is sent
                    // as "hi".
                    SendButton(colors.accent, colors.background) {
                        if (hasText) {
                            onSendText(text.text.trim())
                            // Replacing the whole value clears both the text and the selection,
                            // which flips hasText back and brings the mic button back.
                            text = TextFieldValue("")
                        } else {
                            // With no text, the send button can only be here for a locked
                            // recording, so it is finished with send set to true.
                            finishRecording(recorder, recState, haptic, onSendFiles, cancelState, lockState, true)
                        }
                    }
                } else {
                    // The callbacks are passed in order: permission check, start, drag flags,
                    // lock, and release with its send flag.
                    MicButton(
                        rec == RecState.HELD,
                        {
                            // Asks for the mic permission when it is missing
                            val granted = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                            // A missing permission starts the system request and returns false for
                            // this press, so recording needs a new press after the grant.
                            if (!granted) {
                                micPerm.launch(Manifest.permission.RECORD_AUDIO)
                            }
                            granted
                        },
                        {
                            // startRecording gets the holders so it can set the recording, cancel
                            // and lock state itself.
                            startRecording(recorder, cacheDir, recState, cancelState, lockState, haptic)
                        },
                        { cancel, lock ->
                            cancelArmed = cancel
                            // These flags feed LockRail and RecordingIndicator while the mic is
                            // held.
                            lockArmed = lock
                        },
                        {
                            // Locking clears both drag flags so neither highlight lingers, and rec
                            // == LOCKED turns the trailing button into send.
                            rec = RecState.LOCKED
                            cancelArmed = false
                            lockArmed = false
                            daytimeHaptic(haptic)
                        },
                        { send ->
                            finishRecording(recorder, recState, haptic, onSendFiles, cancelState, lockState, send)
                        }
                    )
                }
            }
        }
    }
}
