/*
 * Shows a support ticket list that the repository keeps current, for either an operator or an end
 * user. TicketsScreen collects the repository's tickets, presence and profiles as state, refreshes
 * on entry and then every 15 seconds, filters by the chosen status and renders one TicketRow per
 * ticket. The screen holds only UI state: the status filter, whether the profile editor is open,
 * and the ticket whose long press opened the delete dialog. Row taps go out through onOpen, and
 * the delete dialog's actions call back into the repository.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Profile
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketPriority
import com.tordato.helpdesk.support.TicketStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TicketsScreen(
    repository: SupportRepository,
    operatorMode: Boolean,
    title: String,
    onOpen: (Ticket) -> Unit,
    onNewTicket: (() -> Unit)? = null,
    titleTransform: (String) -> String = { it },
) {
    val colors = LocalChatColors.current
    // Each of these three collections recomposes the screen when the repository publishes new
    // values, so a poll that changes the tickets redraws the list without any manual refresh.
    val tickets by repository.tickets.collectAsState()
    val presence by repository.presence.collectAsState()
    val profiles by repository.profiles.all.collectAsState()
    var showEditor by remember { mutableStateOf(false) }
    // A null filter means all statuses. Only operator mode draws the filter chips, so in user mode
    // this stays null and every ticket is shown.
    var filter by remember { mutableStateOf<TicketStatus?>(null) }
    val revealRegistry = rememberRevealRegistry()
    var ticketToDelete by remember { mutableStateOf<Ticket?>(null) }
    // This scope is cancelled when the screen leaves composition, so a deletion started from the
    // dialog is tied to the screen's lifetime.
    val scope = rememberCoroutineScope()

    // Refresh right away, then poll every 15 seconds.
    LaunchedEffect(Unit) {
        // The keyed Unit effect starts once per entry into composition. The endless loop ends only
        // when that composition is left and the pending delay is cancelled.
        repository.refreshTickets()
        while (true) {
            delay(15_000)
            repository.refreshTickets()
        }
    }

    // This recomputes on every recomposition from the latest tickets and filter. With filter set
    // to CLOSED, for example, only tickets whose status equals CLOSED remain.
    val shown = tickets.filter {
        if (filter == null) true else it.status == filter!!
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
            Column(
                modifier = Modifier
                    .background(colors.surface)
                    .statusBarsPadding()
            ) {
                HeaderRow {
                    Column(modifier = Modifier.weight(1f)) {
                        // The own-profile nick is used only when it is not blank. Otherwise the
                        // screen's title is shown.
                        UsernameLine(
                            name = profiles[repository.myWho]?.nick?.takeIf { it.isNotBlank() }
                                ?: title,
                            isMe = true,
                            presence = presence.takeIf { repository.myWho == SupportRepository.OPERATOR_WHO },
                            size = 14,
                            onEdit = { showEditor = true }
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        // The user caption counts all tickets, not only the filtered ones. With 3
                        // tickets it reads with a 3 before the suffix.
                        Text(
                            text = if (operatorMode) {
                                "РАБОЧЕЕ МЕСТО · ОЧЕРЕДЬ ОПЕРАТОРА"
                            } else {
                                "ЛИЧНЫЙ КАБИНЕТ · ${tickets.size} ОБР."
                            },
                            color = colors.textDim,
                            fontFamily = inter, fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The plus button appears only when a new-ticket callback was supplied.
                    onNewTicket?.let { onNew ->
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "+", color = colors.accent,
                            fontFamily = inter, fontSize = 20.sp,
                            modifier = Modifier.clickable(onClick = onNew),
                        )
                    }
                    Spacer(modifier = Modifier.width(width = 12.dp))
                    // title.take(1) yields the first character of the title, or an empty string if
                    // the title is empty. The avatar and the name line both open the same profile
                    // editor.
                    Avatar(
                        profile = profiles[repository.myWho],
                        fallback = title.take(1),
                        size = 40.dp, presence = presence.takeIf { repository.myWho == SupportRepository.OPERATOR_WHO },
                        onClick = { showEditor = true }
                    )
                }

                if (operatorMode) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The first chip clears the filter. The three status chips after it each
                        // set their own status, and selection is shown by comparing each chip's
                        // status with the current filter.
                        FilterChip("\u0412\u0421\u0415", selected = filter == null, colors) { filter = null }
                        listOf(
                            TicketStatus.NEW,
                            TicketStatus.WAITING_OPERATOR,
                            TicketStatus.CLOSED,
                        ).forEach { status ->
                            FilterChip(status.titleFor(true), selected = filter == status, colors) { filter = status }
                        }
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height = 1.dp)
                        .background(colors.divider)
                )
            }

            // This empty state covers both a list with no tickets and a filter that excludes every
            // ticket. Its text depends only on the mode.
            if (shown.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyTicketsGlyph(
                        colors,
                        if (operatorMode) "ОБРАЩЕНИЙ НЕТ" else "ЗДЕСЬ ПОЯВЯТСЯ ВАШИ ОБРАЩЕНИЯ",
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                    contentPadding = PaddingValues(vertical = 6.dp)
                ) {
                    // Keying items by ticket id keeps each row's remembered state, such as its
                    // fade-in flag, attached to the same ticket when a refresh reorders the list.
                    items(shown, key = { it.id }) { ticket ->
                        RevealOnce(revealRegistry, ticket.id) {
                            TicketRow(
                                ticket = ticket,
                                operatorMode = operatorMode,
                                profile = profiles[ticket.who],
                                device = if (operatorMode) titleTransform(ticket.who) else null,
                                onClick = { onOpen(ticket) },
                                onLongClick = { ticketToDelete = ticket },
                            )
                        }
                    }
                }
            }
        }

        // The dialog stays open while ticketToDelete is non-null. Each of its three callbacks
        // clears it first, so the dialog closes before the chosen action runs.
        ticketToDelete?.let { doomed ->
            DeleteDialog(
                "Удалить обращение №${doomed.id}?",
                true,
                "Переписка исчезнет и на сервере, вместе с номером",
                { ticketToDelete = null },
                {
                    ticketToDelete = null
                    // hideTicket is called directly on the UI thread, while deleteTicket below is
                    // started in the screen's coroutine scope.
                    repository.hideTicket(doomed.id)
                },
                {
                    ticketToDelete = null
                    scope.launch { repository.deleteTicket(doomed.id) }
                },
            )
        }

        if (showEditor) {
            // me may be null when the repository has no profile yet for myWho, and it is passed to
            // the editor as it is.
            val me = profiles[repository.myWho]
            ProfileEditorDialog(
                repository,
                me,
                operatorMode,
                { showEditor = false },
            )
        }
    }
}

/**
 * Draws a pill-shaped text toggle. The accent tint marks the selected state, and a dim text color
 * with a divider border marks the unselected one.
 */
@Composable
private fun FilterChip(
    title: String,
    selected: Boolean,
    colors: ChatColors,
    onClick: () -> Unit,
) {
    // The 50 is a percentage of the shorter side, which gives fully rounded ends.
    val shape = RoundedCornerShape(50)
    Text(
        title,
        color = if (selected) colors.accent else colors.textDim,
        fontFamily = inter,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(shape)
            .background(
                if (selected) colors.accent.copy(0.20f) else colors.background.copy(0.5f),
            )
            .border(
                width = 1.dp,
                color = if (selected) colors.accent.copy(0.5f) else colors.divider,
                shape = shape,
            )
            .then(Modifier.clickable(onClick = onClick))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TicketRow(
    ticket: Ticket,
    operatorMode: Boolean,
    profile: Profile?,
    device: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = LocalChatColors.current
    // Each side sees its own unread counter: operators see unreadOperator and users see
    // unreadUser.
    val unread = if (operatorMode) ticket.unreadOperator else ticket.unreadUser

    // Rows fade in on first composition.
    var appeared by remember { mutableStateOf(false) }
    // The flag starts false and is set true just after the first composition. The alpha below then
    // animates from 0 to 1 over 260 ms instead of starting at full opacity.
    LaunchedEffect(Unit) { appeared = true }
    val appear by animateFloatAsState(
        targetValue = if (appeared) 1f else 0f,
        animationSpec = tween(durationMillis = 260),
        label = "ticket-row-entry",
    )

    SupportGlassCard(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .alpha(appear),
    ) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A profile counts as having an avatar only if it is non-null and has either an avatar
        // image or a non-blank nick. Otherwise a tile with the ticket number, tinted by status,
        // takes its place.
        val hasAvatar = profile != null && (profile.avatar != null || profile.nick.isNotBlank())
        if (hasAvatar) {
            AvatarCircle(profile, "№", 44.dp)
        } else {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(statusColor(ticket.status, colors).copy(0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "№${ticket.id}",
                    color = statusColor(ticket.status, colors),
                    fontFamily = inter,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The category glyph and its spacer are drawn only when the ticket has a category.
                ticket.category?.let { category ->
                    CategoryGlyph(category, colors.accent, modifier = Modifier.size(13.dp))
                    Spacer(modifier = Modifier.width(5.dp))
                }
                // With a profile avatar shown, the ticket number moves into the subject line.
                Text(
                    text = (if (hasAvatar) "№${ticket.id} · " else "") +
                        ticket.subject.ifEmpty { "Без темы" },
                    color = colors.text,
                    fontFamily = inter,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
            // listOfNotNull drops a blank or missing nick. For example, nick "Ann" with device "X"
            // gives "Ann · X", while a user row with no nick shows only the size and purge text.
            Text(
                text = listOfNotNull(
                    profile?.nick?.takeIf { it.isNotBlank() },
                    device ?: "${formatSize(ticket.bytesTotal)} · ${formatPurge(ticket.purgeAt)}",
                ).joinToString(" · "),
                color = colors.textDim,
                fontFamily = inter, fontSize = 12.sp, maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(space = 5.dp),
            ) {
                // UFO gets a badge; high and critical priorities get bars.
                when {
                    ticket.priority == TicketPriority.UFO ->
                        PriorityBadge(ticket.priority, colors)
                    ticket.priority == TicketPriority.HIGH ||
                        ticket.priority == TicketPriority.CRITICAL ->
                        PriorityBars(ticket.priority.level, priorityColor(ticket.priority, colors))
                }
                Text(
                    text = formatLastSeen(ticket.lastMessageAt),
                    color = colors.textDim,
                    fontFamily = inter, fontSize = 11.sp,
                )
            }
            // A positive unread count replaces the status chip. The status appears only once the
            // ticket has no unread messages for the viewing side.
            if (unread > 0) {
                UnreadBadge(unread, colors.accent, colors.background)
            } else {
                StatusChip(ticket.status.titleFor(operatorMode), statusColor(ticket.status, colors))
            }
        }
    }
    }
}
