/*
 * Draws the chat screen's round send and microphone buttons and provides small helpers that read
 * and write the screen's Compose state holders. Both buttons shrink to 85% of their size with a
 * bouncy spring while pressed. The send button takes that pressed flag from its own interaction
 * source. The mic button runs its own pointer-gesture loop instead, turning a single finger's drag
 * into start, hint, lock and release callbacks with pixel thresholds measured from where the
 * finger first went down.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.Presence
import com.tordato.helpdesk.support.Profile
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketPriority
import java.io.File
import kotlin.math.abs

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
    onHint: (dx: Boolean, dy: Boolean) -> Unit,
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
                    // A locked gesture and a plain tap both report no cancel; only an unlocked
                    // drag passes the captured cancel decision.
                    if (locked) onRelease(false)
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
private fun unwrapFlag(state: State<Boolean>): Boolean = state.value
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
