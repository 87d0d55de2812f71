/*
 * Draws the header strip of a support chat screen for one Ticket, stacking a title row, a meta
 * row, an optional operator status switcher and a divider. ChatHeader keeps no state of its own.
 * Everything arrives as parameters, and taps go back through callbacks. A null callback hides its
 * control or leaves it inert. Colors are read once from LocalChatColors and passed down to the
 * badges and to statusColor, which also serves callers outside this function.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Profile
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketPriority
import com.tordato.helpdesk.support.TicketStatus

/**
 * Operator-only tools need operatorMode true and, for export, status switching and batch save, a
 * non-null callback as well. The edit link depends only on onEdit, so clients can get it too.
 */
@Composable
private fun ChatHeader(
    ticket: Ticket,
    operatorMode: Boolean,
    subtitle: String,
    peer: Profile?,
    onPeerClick: (() -> Unit)?,
    presenceLine: String?,
    online: Boolean,
    peerTyping: Boolean,
    onBack: () -> Unit,
    onStatusChange: ((TicketStatus) -> Unit)?,
    onEdit: (() -> Unit)?,
    onExport: (() -> Unit)?,
    selecting: Boolean,
    selectedCount: Int,
    onToggleSelection: () -> Unit,
    onBatchDownload: (() -> Unit)?,
) {
    // Back chevron, avatar, one-line title with presence directly underneath, then a meta
    // row (size • expiry) and, for operators, a quick-status row.
    val colors = LocalChatColors.current
    // statusBarsPadding comes after background, so the surface color also fills the area behind
    // the status bar.
    Column(
        Modifier
            .background(colors.surface)
            .statusBarsPadding(),
    ) {
        HeaderRow {
            Text("‹", Modifier.clickable(onClick = onBack).padding(horizontal = 4.dp), color = colors.accent, fontSize = 28.sp, fontFamily = Inter)
            // The second argument switches on operatorMode. Without onPeerClick a bare Modifier is
            // used, so the avatar takes no taps.
            AvatarCircle(peer, if (operatorMode) "?" else "О", size = 38.dp,
                modifier = if (onPeerClick != null) Modifier.clickable(onClick = onPeerClick) else Modifier)
            Column(Modifier.weight(1f)) {
                // For example, id 42 with subject "Wi-Fi" gives "Тикет №42 · Wi-Fi", and an empty
                // subject gives just "Тикет №42". maxLines = 1 keeps the row one line high.
                Text(
                    "Тикет №${ticket.id}${if (ticket.subject.isNotEmpty()) " · ${ticket.subject}" else ""}",
                    color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter,
                    maxLines = 1,
                )
                // While peerTyping is true the presence line is swapped for the typing label, with
                // a 150 ms fade in both directions.
                AnimatedContent(
                    targetState = peerTyping,
                    transitionSpec = { fadeIn(tween(150)) togetherWith fadeOut(tween(150)) },
                    label = "presence-typing",
                ) { typingNow ->
                    if (typingNow) {
                        Text(
                            "печатает…",
                            color = colors.accent,
                            fontSize = 11.sp,
                            fontStyle = FontStyle.Italic,
                            fontFamily = Inter,
                        )
                    } else {
                        // A null presenceLine falls back to a role-dependent default, so this line
                        // is never blank.
                        val text = presenceLine ?: if (operatorMode) "клиент" else "жду ответ"
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // online adds the dot and also changes the text color, so both agree.
                            if (online) {
                                Box(
                                    Modifier.size(7.dp).clip(CircleShape).background(colors.online)
                                )
                                Spacer(Modifier.width(5.dp))
                            }
                            Text(
                                text,
                                color = if (online) colors.online else colors.textDim,
                                fontSize = 11.sp,
                                fontFamily = Inter,
                            )
                        }
                    }
                }
            }
            // Compact status + chat management rows.
            StatusChip(ticket.status.titleFor(operatorMode), statusColor(ticket.status, colors))
            // Compact operator chat tools.
            if (operatorMode && onExport != null) {
                // Shown only to operators who were given an export callback.
                Text("ВЕСЬ ЧАТ ZIP", Modifier.clickable(onClick = onExport).padding(horizontal = 6.dp, vertical = 5.dp), color = colors.accent, fontSize = 11.sp, fontFamily = Inter)
            }
            if (operatorMode) {
                // The label flips with selecting, and the same onToggleSelection callback handles
                // both entering and cancelling.
                Text(if (selecting) "ОТМЕНА" else "ВЛОЖЕНИЯ", Modifier.clickable(onClick = onToggleSelection).padding(horizontal = 5.dp, vertical = 5.dp), color = colors.accent, fontSize = 10.sp, fontFamily = Inter)
                if (onBatchDownload != null) {
                    // The count is shown as given, e.g. selectedCount 3 gives "СОХРАНИТЬ 3".
                    // Visibility depends only on onBatchDownload being non-null, not on selecting.
                    Text("СОХРАНИТЬ $selectedCount", Modifier.clickable(onClick = onBatchDownload).padding(horizontal = 5.dp, vertical = 5.dp), color = colors.accent, fontSize = 10.sp, fontFamily = Inter)
                }
            }
        }
        // Meta row under the header: file size + time to purge. Tiny, dim.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The if expression binds to the end, so the heavy suffix is appended after the purge
            // text, e.g. "<size> · <purge> (тяжёлый чат)".
            Text(
                "${formatSize(ticket.bytesTotal)} · ${formatPurge(ticket.purgeAt)}" +
                    if (ticket.heavy) " (тяжёлый чат)" else "",
                color = colors.textDim,
                fontSize = 11.sp,
                fontFamily = Inter,
            )
            // A null category draws nothing.
            ticket.category?.let { CategoryBadge(it, colors) }
            // MEDIUM draws no badge, so only non-medium priorities show one.
            if (ticket.priority != TicketPriority.MEDIUM) PriorityBadge(ticket.priority, colors)
            if (onEdit != null) {
                Text(
                    "[ ИЗМЕНИТЬ ]",
                    Modifier.clickable(onClick = onEdit).padding(3.dp),
                    color = colors.accent,
                    fontSize = 10.sp,
                    fontFamily = Inter,
                )
            }
        }
        // Quick status switch, operators only.
        if (operatorMode && onStatusChange != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only these three statuses are offered. NEW and WAITING_OPERATOR can be displayed
                // but not chosen here.
                listOf(TicketStatus.OPEN, TicketStatus.WAITING_USER, TicketStatus.CLOSED).forEach { st ->
                    val active = ticket.status == st
                    // The current status is marked by the accent color alone and stays clickable,
                    // so tapping it calls onStatusChange again with the same value. Labels always
                    // use operator wording, since this row exists only in operatorMode.
                    Text(
                        st.titleFor(true),
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.background)
                            .clickable { onStatusChange(st) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (active) colors.accent else colors.textDim,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = Inter,
                    )
                }
            }
        }
        // A 1 dp divider closes the header whether or not the operator row is present.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
    }
}

/**
 * The when is exhaustive with no else, so a new TicketStatus value will not compile until it gets
 * a color here. NEW and WAITING_OPERATOR share the danger color.
 */
fun statusColor(status: TicketStatus, colors: ChatColors): Color = when (status) {
    TicketStatus.NEW -> colors.danger
    TicketStatus.OPEN -> colors.accent
    TicketStatus.WAITING_OPERATOR -> colors.danger
    TicketStatus.WAITING_USER -> colors.online
    TicketStatus.CLOSED -> colors.textDim
}
