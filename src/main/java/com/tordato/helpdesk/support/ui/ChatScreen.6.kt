/*
 * Renders one support-chat message as an animated bubble. The RevealRegistry is checked on first
 * composition, and only unseen messages claim a delay and spring in. The spring's progress drives
 * a graphics layer, so the animation changes only how the bubble is drawn. Inside the bubble,
 * media or attachments come first, then the deleted, undecryptable or rich-text body, then a
 * footer with the send time, delivery state and a retry action bound to the repository.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Delivery
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.SupportRepository
import kotlinx.coroutines.delay

// Draws one chat message bubble with its attachments, delivery footer and entry animation.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    message: Message, isOutgoing: Boolean,
    registry: RevealRegistry,
    repository: SupportRepository, voicePlaybackState: VoicePlaybackState,
    onLongClick: () -> Unit, highlighted: Boolean,
    selectionMode: Set<String>,
    onTap: (String) -> Unit,
    onAttachmentClick: (Attachment) -> Unit,
) {
    val c = LocalChatColors.current
    // The entrance plays once per message: the RevealRegistry remembers which rows
    // were already shown and tells how long a new row has to wait before appearing.
    val msgKey = message.clientId
    // This is computed once per clientId. A message that is already seen starts fully revealed,
    // and the effect below returns at once, so the entrance is not replayed.
    val entryMark = remember(msgKey) { registry.isSeen("msg:$msgKey") }
    val reveal = remember(msgKey) {
        Animatable(if (entryMark) 1f else 0f)
    }
    // Keyed on msgKey, so the effect restarts only when this row shows a different message. Only
    // unseen messages reach claim, and a wait of zero or less starts the spring immediately.
    LaunchedEffect(msgKey) {
        if (entryMark) return@LaunchedEffect
        val waitMs = registry.claim("msg:$msgKey")
        if (waitMs > 0L) delay(waitMs)
        // A damping ratio below 1 lets progress overshoot 1 briefly. The small visibility
        // threshold keeps the spring running up to the 0.999 cutoff used by the layer.
        reveal.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 400f, visibilityThreshold = 0.001f))
    }
    val originX = if (isOutgoing) 1f else 0f
    // reveal.value is read inside the graphicsLayer block, so each animation frame updates only
    // the layer's draw properties instead of recomposing the row.
    val revealModifier = remember(reveal, isOutgoing) {
        Modifier.graphicsLayer {
            val p = reveal.value
            // From 0.999 upward, including any overshoot, the block leaves the default layer, so
            // the bubble is drawn with no transform. For example, at p = 0.5 the bubble has alpha
            // 0.5, is shifted down 20 px and sideways 35 px, and is scaled to 0.93.
            if (p >= 0.999f) return@graphicsLayer
            alpha = p.coerceIn(0f, 1f)
            translationY = (1f - p) * 40f
            // Outgoing bubbles slide in from the right, incoming ones from the left.
            translationX = (1f - p) * (if (isOutgoing) 70f else -70f)
            // The scale grows linearly from 0.86 at p = 0 to 1.0 at p = 1.
            val s = 0.86f + 0.14f * p
            scaleX = s; scaleY = s
            // The pivot sits on the bottom edge, on the bubble's own side, so the bubble grows out
            // of its bottom corner.
            transformOrigin = TransformOrigin(originX, 1f)
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.dp)
            .then(revealModifier),
        horizontalArrangement = if (isOutgoing) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bubble width is capped at 300 dp. Padding drops to 4 dp when attachments exist. A plain
        // tap on the bubble does nothing; only a long press calls onLongClick.
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(bubbleShape(isOutgoing))
                .background(if (isOutgoing) c.bubbleOut else c.bubbleIn)
                .combinedClickable(onClick = {}, onLongClick = onLongClick)
                .padding(if (message.attachments.isEmpty()) 10.dp else 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            if (!message.deleted) {
                // A video message is drawn by VideoBubble alone, and its attachment list is not
                // iterated.
                if (message.kind == MessageKind.VIDEO) {
                    VideoBubble(message, repository)
                } else {
                    message.attachments.forEach { att ->
                        val key = "${message.clientId}:${att.blobId}"
                        // Stable per-(message, attachment) identity: selection flips
                        // recompose only rows whose .contains(key) actually changed.
                        val onAction = remember(onTap, message, att) { { onAttachmentTap(onTap, message, att) } }
                        // Each attachment is marked selected when its message-and-blob key is in
                        // selectionMode.
                        AttachmentView(
                            message, att, repository, voicePlaybackState,
                            onAttachmentClick, highlighted, key in selectionMode,
                            onAction,
                        )
                        Spacer(Modifier.height(3.dp))
                    }
                }
            }
            // The body shows the first case that applies: deleted, then undecryptable, then
            // non-empty text. Otherwise no text is drawn.
            if (message.deleted) {
                Text(
                    "сообщение удалено",
                    color = c.textDim,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.align(Alignment.Start),
                    fontFamily = Inter,
                )
            } else if (message.undecryptable) {
                Text(
                    "🔒 сообщение не расшифровать",
                    color = c.textDim,
                    fontSize = 14.sp,
                    modifier = Modifier.align(Alignment.Start)
                        .padding(horizontal = 6.dp),
                    fontFamily = Inter,
                )
            } else if (message.text.isNotEmpty()) {
                // The vertical slide starts a quarter of the text's height below its final
                // position.
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 4 },
                    label = "message-text-entry",
                ) {
                    RichMessageText(
                        body = message.text,
                        color = c.text, linkColor = c.accent, codeColor = c.textSecondary,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            // A 6 dp horizontal inset is applied only when attachments exist, offsetting the
            // bubble's smaller 4 dp padding there.
            Box(Modifier.padding(horizontal = if (message.attachments.isEmpty()) 0.dp else 6.dp, vertical = 2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Pending mark for messages that still carry files.
                    if (message.delivery == Delivery.PENDING &&
                        message.attachments.isNotEmpty()) {
                        // Pending text-only messages show their state through the footer alone.
                        PendingUfo(c.accent)
                    }
                    // The retry lambda is remembered per repository and message, so the footer
                    // gets a new callback only when one of these changes.
                    BubbleFooter(
                        sentAt = message.sentAt,
                        fromMe = isOutgoing,
                        delivery = message.delivery,
                        onRetry = remember(repository, message) {
                            { retryDelivery(repository, message) }
                        },
                    )
                }
            }
        }
    }
}
