/*
 * Helpers and callbacks for a Compose chat screen: thin accessors read and write `MutableState`
 * holders, and the callbacks reset that UI state before they hand work to `SupportRepository` or
 * to a launched coroutine. A user action reaches a callback, which first clears the reply, action
 * or selection state and then sends, hides, deletes, uploads or saves. State is always reset
 * synchronously before any launched work, so the screen updates at once. Saving a photo takes two
 * steps: `onPhotoSave` stores the pending file and opens the picker, and `saveAttachment` consumes
 * that file when the picker returns a `Uri`.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
import com.tordato.helpdesk.support.OutFile
import kotlinx.coroutines.delay
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.tordato.helpdesk.support.Presence
import com.tordato.helpdesk.support.Profile
import kotlin.math.abs

private fun getActionMessage(state: MutableState<Message?>): Message? {
    return state.value
}

private fun getReplyMessage(state: MutableState<Message?>): Message? {
    return state.value
}

private fun getProgress(state: MutableState<Int>): Int {
    return state.value
}

private fun setProgress(state: MutableState<Int>, v: Int) {
    state.value = v
}

private fun getFiles(state: MutableState<List<File>>): List<File> {
    return state.value
}

private fun isSheetVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSheetVisible(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getSelectedIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun isSearchActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSearchActive(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isUploading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUploading(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getPendingFile(state: MutableState<File?>): File? {
    return state.value
}

/**
 * Reads the file that `onPhotoSave` stored, then clears it before checking the `Uri`. A cancelled
 * picker (null `uri`) therefore still drops the file, so a later result can never write the stale
 * one. With no pending file, nothing happens.
 */
private fun saveAttachment(scope: CoroutineScope, pendingFile: MutableState<File?>, context: Context, uri: Uri?) {
    val file = getPendingFile(pendingFile) ?: return
    setSelectedFile(pendingFile, null)
    if (uri == null) return
    scope.launch {
        saveTo(context, uri, file)
    }
}

private fun uploadAndClear(
    scope: CoroutineScope,
    files: MutableState<List<File>>,
    repository: SupportRepository,
    ticket: Ticket,
    toSend: List<File>,
    text: String,
    hd: Boolean,
) {
    // The selection is emptied before launching, so the upload relies only on `toSend`, the list
    // the caller captured beforehand.
    setAttachments(files, emptyList())
    scope.launch {
        sendPhotos(
            files = toSend, repo = repository,
            ticket = ticket, caption = text, hd = hd,
        )
    }
}

private fun onPhotoSave(
    saveLauncher: ManagedActivityResultLauncher<CharSequence, Uri?>,
    pendingFile: MutableState<File?>,
    photo: ViewerPhoto,
) {
    // The file must be stored before the picker opens, because `saveAttachment` reads it when the
    // result arrives. An empty photo name falls back to the file's own name, for example ""
    // becomes `file.name`.
    setSelectedFile(pendingFile, photo.file)
    saveLauncher.launch(photo.name.ifEmpty { photo.file.name })
}

private fun onPhotoSelected(
    snapshot: List<Message>,
    progress: MutableState<Int>,
    reply: MutableState<Message?>,
    photo: ViewerPhoto,
) {
    // Resets progress to -1, then sets the reply to the first message whose `clientId` matches the
    // photo. With no match, the reply keeps its previous value.
    setProgress(progress, -1)
    snapshot.firstOrNull { it.clientId == photo.clientId }?.let {
        setPendingMessage(reply, it)
    }
}

private inline fun selectedAttachments(
    rows: List<Message>,
    ids: MutableState<Set<String>>,
    onAll: (List<Attachment>) -> Unit,
) {
    // Selection ids have the form "clientId:blobId": message "m1" with blob "b2" counts as
    // selected when the set holds "m1:b2". The result follows row order, then attachment order,
    // and `onAll` still runs with an empty list when nothing is selected.
    onAll(
        rows.flatMap { m ->
            m.attachments.filter {
                getSelectedIds(ids).contains("${m.clientId}:${it.blobId}")
            }
        },
    )
}

private fun sendText(repository: SupportRepository, ticket: Ticket, text: String) {
    repository.sendText(ticket.id, text)
}

private fun sendAttachments(
    repository: SupportRepository,
    ticket: Ticket,
    files: List<File>,
    text: String,
    kind: MessageKind,
) {
    repository.sendAttachments(ticket.id, files.map { OutFile(it.absolutePath) }, kind, text)
}

private fun notifyTypingOnce(repository: SupportRepository, ticket: Ticket) {
    repository.sendTyping(ticket.id)
}

private fun onCopy(
    context: Context,
    message: Message,
    actionMessage: MutableState<Message?>,
) {
    // Closes the action menu before copying the message text.
    setActiveMessage(actionMessage, null)
    copyToClipboard(context, message.text)
}

private fun onEdit(
    message: Message,
    actionMessage: MutableState<Message?>,
    replyMessage: MutableState<Message?>,
) {
    setActiveMessage(actionMessage, null)
    setPendingMessage(replyMessage, message)
}

private fun onDelete(
    repository: SupportRepository,
    message: Message,
    replyMessage: MutableState<Message?>,
) {
    // Only hides the message through the repository, with no coroutine; `onDeleteRemote` does the
    // same state reset but launches the remote deletion instead.
    setPendingMessage(replyMessage, null)
    repository.deleteMessageForMe(message)
}

private fun onDeleteRemote(
    scope: CoroutineScope,
    replyMessage: MutableState<Message?>,
    repository: SupportRepository,
    message: Message,
) {
    setPendingMessage(replyMessage, null)
    scope.launch {
        repository.deleteMessageForAll(message)
    }
}

private fun onPriorityChange(
    priority: TicketPriority, category: TicketCategory,
    searchActive: MutableState<Boolean>,
    save: (TicketPriority, TicketCategory) -> Unit,
) {
    // Closes search before the new priority and category are passed to `save`.
    setSearchActive(searchActive, false)
    save(priority, category)
}

/*
 * A chat input bar in Compose that sends typed text, files picked from documents or the camera,
 * and press-and-hold voice recordings. Text and attach-menu state stay local, while the recording
 * state lives in three MutableState holders (recState, cancelState, lockState) that are handed
 * directly to startRecording and finishRecording so those helpers can change them. The mic
 * button's callbacks drive the recording: a permission check, then the start, then drag flags for
 * cancel and lock, then either a lock or a release with a cancel flag. While recording, a polling
 * loop copies the recorder's levels and duration into state, and the trailing button switches
 * between mic and send.
 */
// Message entry row: text field, attach button and hold-to-record mic.
@Composable
internal fun InputBar(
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
    val input = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(""))
    }
    var text by input
    val plusState = remember { mutableStateOf(false) }
    var plusOpen by plusState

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

    DisposableEffect(recorder) { VoiceRecorderDisposable(recorder) }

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
        onFilesPicked(scope, onSendFiles, ctx, cacheDir, uris)
    }

    // Camera preview — single bitmap
    val cam = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bmp ->
        onPhotoTaken(scope, cacheDir, onPickedFiles, bmp)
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
            // The menu reuses the same launchers, and the sheet holder is its only way to clear
            // plusOpen from inside.
            InputBarSheetContent(
                scope,
                ctx,
                cacheDir,
                onSendFiles,
                onPickedFiles,
                picker,
                cam,
                sheet = plusState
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
                        InputBarInnerWrapper(colors, input, innerTextField)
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
                    // lock, and release with its cancel flag.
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
                        { cancel ->
                            finishRecording(recorder, recState, haptic, onSendFiles, cancelState, lockState, !cancel)
                        }
                    )
                }
            }
        }
    }
}

/*
 * Draws the chat screen's round send and microphone buttons and provides small helpers that read
 * and write the screen's Compose state holders. Both buttons shrink to 85% of their size with a
 * bouncy spring while pressed. The send button takes that pressed flag from its own interaction
 * source. The mic button runs its own pointer-gesture loop instead, turning a single finger's drag
 * into start, hint, lock and release callbacks with pixel thresholds measured from where the
 * finger first went down.
 */
@Composable
private fun SendButton(
    background: Color,
    tint: Color,
    onClick: () -> Unit
) {
    // The same source is passed to clickable, so the pressed flag tracks real touches; with
    // indication null, the scale animation is the only visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.85f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessHigh
        ),
        label = "send-press"
    )
    // The graphics layer scales the drawn content, not the layout, so the 40dp slot never changes
    // and neighbouring views do not move while the button animates.
    Box(
        modifier = Modifier
            .size(40.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(50))
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text("➤", color = tint, fontFamily = inter, fontSize = 16.sp)
    }
}

/**
 * Mic button with WhatsApp-style gestures:
 *   - Hold & drag LEFT → cancels recording (handled inside onRelease).
 *   - Hold & drag UP → locks recording (handled by onLock).
 *   - Release without drag → send (handled by onRelease).
 */
@Composable
private fun MicButton(
    active: Boolean,
    canRecord: () -> Boolean,
    onStart: () -> Unit,
    onHint: (cancel: Boolean, lock: Boolean) -> Unit,
    onLock: () -> Unit,
    onRelease: (cancel: Boolean) -> Unit
) {
    val colors = LocalChatColors.current
    // The state object is kept alongside the delegate because the gesture coroutine writes
    // pressedState.value directly; that write re-drives the scale animation.
    val pressedState = remember { mutableStateOf(false) }
    var pressed by pressedState
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.85f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessHigh
        ),
        label = "mic-press"
    )

    Box(
        modifier = Modifier
            .size(40.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(50))
            .background(if (active) colors.danger else colors.background)
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // When recording is not allowed, the gesture is dropped before any press
                    // feedback, and no callback fires for it.
                    if (!canRecord()) return@awaitEachGesture
                    pressedState.value = true
                    var startX = down.position.x
                    var startY = down.position.y
                    var started = false
                    var hintRaised = false
                    var locked = false

                    // capturedIsCancelled is decided once, from the position at lift, and is read
                    // only after the loop ends.
                    var ended = false
                    var capturedIsCancelled = false
                    while (!ended) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // Events from other fingers are skipped, so only the finger that started
                        // the gesture is tracked.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: continue
                        if (!change.pressed) {
                            ended = true
                            // A cancel needs a left drag of more than 120px at release and no
                            // lock, e.g. release at dx = -130 cancels, while dx = -70 raised the
                            // hint but still sends.
                            capturedIsCancelled = !locked && change.position.x - startX < -120f
                            break
                        }
                        if (!started) {
                            val dx = change.position.x - startX
                            val dy = change.position.y - startY
                            // An 8px dead zone separates a tap from a drag; recording starts
                            // (onStart) only after the finger moves beyond it on either axis.
                            if (abs(dx) > 8f || abs(dy) > 8f) {
                                started = true
                                onStart()
                            }
                        }
                        if (started && !locked) {
                            val dx = change.position.x - startX
                            val dy = change.position.y - startY
                            val nearCancel = dx < -50f
                            val nearLock = dy < -60f
                            // onHint fires only when the near-cancel state flips, e.g. the first
                            // move past dx = -50 gives onHint(true, false). A change in nearLock
                            // alone never calls it.
                            if (nearCancel != hintRaised) {
                                hintRaised = nearCancel
                                onHint(nearCancel, nearLock)
                            }
                            // An upward move of more than 60px locks the recording; since locked
                            // is then true, this block is skipped from then on and onLock runs
                            // only once per gesture.
                            if (nearLock) {
                                locked = true
                                onLock()
                            }
                        }
                        // Every tracked change is consumed, so parents such as a scrolling list do
                        // not also react to this drag.
                        change.consume()
                    }
                    pressedState.value = false
                    // A locked gesture reports no release: its recording goes on until ➤ or
                    // "Отмена". A plain tap reports no cancel; an unlocked drag passes the captured
                    // cancel decision.
                    if (locked) return@awaitEachGesture
                    else if (started) onRelease(capturedIsCancelled)
                    else onRelease(false)  // tap ⇒ send (whatever was typed)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Text("🎙", fontSize = 18.sp)
    }
}

// ── State accessors used by the chat screen. ─────

private fun messagesByTicket(state: State<Map<Long, List<Message>>>): Map<Long, List<Message>> = state.value
/**
 * Each reader returns the holder's current value; reading it inside composition subscribes the
 * caller to later changes.
 */
private fun presence(state: State<Presence>): Presence = state.value
private fun peerTyping(state: State<Boolean>): Boolean = state.value
private fun profiles(state: State<Map<String, Profile>>): Map<String, Profile> = state.value
private fun tickets(state: State<List<Ticket>>): List<Ticket> = state.value

/**
 * Each setter replaces the whole value; the holder does not merge it with the old one. Assigning a
 * new value triggers recomposition of the readers.
 */
private fun setPendingMessage(state: MutableState<Message?>, value: Message?) { state.value = value }
private fun setActiveMessage(state: MutableState<Message?>, value: Message?) { state.value = value }
private fun setAttachments(state: MutableState<List<File>>, value: List<File>) { state.value = value }
private fun setSelectedIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setSelectedFile(state: MutableState<File?>, value: File?) { state.value = value }
private fun setTicketPriority(state: MutableState<TicketPriority?>, value: TicketPriority?) { state.value = value }
