/*
 * Shows one support ticket's chat for either the operator or the user, built from
 * SupportRepository state flows: messages, presence, typing, profiles and the ticket list are
 * collected and turned into a header, a lazy message list and an input bar. Effects keyed on the
 * ticket id sync the thread and mark it read, refresh the ticket list every 4 s, and register the
 * ticket as open while the screen is in composition. Local state picks one of three layouts: the
 * photo send preview comes first, then the full-screen viewer, otherwise the chat column with its
 * menus and dialogs layered after it. Actions go back through repo calls and optional callbacks,
 * and suspend calls are launched in the composition scope.
 */
package com.tordato.helpdesk.support.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority
import com.tordato.helpdesk.support.TicketStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneId
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontStyle
import com.tordato.helpdesk.support.Profile
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import com.tordato.helpdesk.support.Delivery
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.Image
import androidx.compose.ui.layout.ContentScale
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlinx.coroutines.CoroutineScope
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.input.TextFieldValue
import com.tordato.helpdesk.support.OutFile
import java.time.LocalTime
import androidx.compose.ui.draw.drawBehind
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap

private const val CANCEL_SLIDE_PX = 80f
private const val LOCK_SLIDE_PX = 90f

/**
 * A null optional callback turns its feature off: no status change, no edit dialog, no open-ticket
 * action and no forwarding of selected attachments. The operator flag decides which Sender counts
 * as the current side and which profile key the header reads.
 */
@Composable
fun ChatScreen(
    repo: SupportRepository,
    ticket: Ticket,
    operator: Boolean,
    onBack: () -> Unit,
    userName: String? = null,
    onStatusChange: ((TicketStatus) -> Unit)? = null,
    onPriorityCategoryChange: ((TicketPriority, TicketCategory) -> Unit)? = null,
    onOpenTicket: (() -> Unit)? = null,
    onAttach: ((List<Attachment>) -> Unit)? = null,
) {
    val colors = LocalChatColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messagesMap by repo.messages.collectAsState()
    val presence by repo.presence.collectAsState()
    val peerTyping by repo.peerTyping.collectAsState()
    val profiles by repo.profiles.all.collectAsState()
    val allTickets by repo.tickets.collectAsState()
    // Свежая копия обращения из списка, если она там есть.
    val liveTicket = allTickets.firstOrNull { it.id == ticket.id } ?: ticket
    // A ticket with no entry in the map gives an empty list, so the list, photo index and scroll
    // effect all work with no history.
    val all = messagesMap[ticket.id].orEmpty()
    // Обращение пропало из списка или помечено удалённым — закрываем чат.
    LaunchedEffect(allTickets) {
        // Runs again on every new ticket list. The chat closes with the same toast whether the
        // ticket is gone from the list or is still there but marked purged.
        if (allTickets.none { it.id == ticket.id }) {
            android.widget.Toast
                .makeText(context, "Обращение удалено", android.widget.Toast.LENGTH_SHORT)
                .show()
            onBack()
        } else {
            val current = allTickets.firstOrNull { it.id == ticket.id }
            if (current?.purged == true) {
                android.widget.Toast
                    .makeText(context, "Обращение удалено", android.widget.Toast.LENGTH_SHORT)
                    .show()
                onBack()
            }
        }
    }
    // Both calls run in one coroutine, so markRead runs only after sync returns. The effect
    // restarts if the screen is reused for another ticket id.
    LaunchedEffect(ticket.id) {
        repo.sync(ticket.id)
        repo.markRead(ticket.id)
    }
    LaunchedEffect(ticket.id) {
        // Пока чат открыт, список обращений обновляется каждые 4 с.
        while (true) {
            // The delay comes first, so the first refresh happens 4 s after opening. The loop ends
            // only when LaunchedEffect cancels it, on leaving composition or on a new ticket id.
            delay(4000)
            repo.refreshTickets()
        }
    }
    DisposableEffect(ticket.id) {
        repo.setOpenTicket(ticket.id)
        // Disposal clears the open ticket both when the screen closes and before the effect
        // re-registers for a new id.
        onDispose { repo.setOpenTicket(null) }
    }
    val listState = rememberLazyListState()
    val reveal = rememberRevealRegistry()
    // Один общий плеер голосовых на чат.
    val voice = rememberVoicePlayback()

    // mySender decides which bubbles, menus, delete rights and viewer photos count as one's own.
    val mySender = if (operator) Sender.OPERATOR else Sender.USER

    var menuFor by remember { mutableStateOf<Message?>(null) }
    // Сообщение, ожидающее подтверждения удаления.
    var confirmDelete by remember { mutableStateOf<Message?>(null) }
    // Полноэкранный просмотр фото: индекс в списке фото чата, -1 — закрыт.
    var viewerIndex by remember { mutableStateOf(-1) }
    // Фото, выбранные для отправки: экран предпросмотра.
    var pendingPhotos by remember { mutableStateOf<List<File>>(emptyList()) }
    // Режим выбора сообщений и отмеченные сообщения.
    var selecting by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    // Диалоги модерации профиля и свойств обращения.
    var moderateProfile by remember { mutableStateOf(false) }
    var ticketMeta by remember { mutableStateOf(false) }
    // Rebuilt only when the message list changes. It skips deleted messages and keeps attachments
    // that are images by name or sit in a PHOTO-kind message, but only if their local file exists,
    // so viewer indices follow this filtered order. Example: message A has two photos, one not
    // downloaded, and B has one photo; the result is [A1, B1], and tapping B's photo sets
    // viewerIndex to 1.
    val photos = remember(all) {
        all.filter { !it.deleted }.flatMap { m ->
            m.attachments
                .filter { (MediaTools.isImage(it.name) || m.kind == MessageKind.PHOTO) && it.localPath?.let { p -> File(p).exists() } == true }
                .map {
                    // The !! cannot throw here, because the filter admitted only attachments with
                    // a non-null localPath.
                    ViewerPhoto(
                        File(it.localPath!!), m.clientId, it.name,
                        mine = m.sender == mySender,
                    )
                }
        }
    }
    // Файл, ожидающий сохранения через «Сохранить как».
    var pendingSave by remember { mutableStateOf<File?>(null) }
    // The save callback runs after the system picker closes. pendingSave is cleared on every
    // outcome, including a cancel, where uri is null.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val src = pendingSave
        if (uri != null && src != null) {
            scope.launch {
                // saveTo writes nothing where the resolver returns no stream, and a failed copy (a
                // full disk, a revoked target) ends it.
                withContext(Dispatchers.IO) { saveTo(context, uri, src) }
            }
        }
        // The copy captured src before this line, so clearing pendingSave does not affect a copy
        // already running.
        pendingSave = null
    }
    // Новое сообщение: прокручиваем вниз, если лента у конца.
    LaunchedEffect(all.size) {
        // Auto-scroll happens only near the bottom, when the last visible index is at least size
        // minus 4. With 20 messages, a last visible index of 16 scrolls to item 19, while 10
        // leaves the position alone. Edits that keep the count never scroll.
        if (all.isNotEmpty() && (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= all.size - 4) {
            listState.animateScrollToItem(all.lastIndex.coerceAtLeast(0))
        }
    }

    if (pendingPhotos.isNotEmpty()) {
        // Cancel and send both clear pendingPhotos, so the preview closes; send also launches the
        // upload in the screen scope.
        PhotoSendScreen(pendingPhotos, repo.cacheDir(), { pendingPhotos = emptyList() }) { files, caption, original ->
            pendingPhotos = emptyList()
            scope.launch { repo.sendPhotos(ticket.id, files, caption, original) }
        }
        // The early return replaces the whole chat, including its menus and dialogs, while the
        // preview is shown.
        return
    }

    // indexOfFirst gives -1 when a tapped photo is not in the filtered list, for example when its
    // file is missing, so the chat stays on screen instead of opening the viewer.
    if (viewerIndex >= 0 && photos.isNotEmpty()) {
        PhotoViewer(
            photos,
            viewerIndex,
            { viewerIndex = -1 },
            { photo ->
                pendingSave = photo.file
                // pendingSave is set before launch so the picker callback can find the file to
                // copy.
                saveLauncher.launch(photo.name)
            },
            { photo ->
                confirmDelete = all.firstOrNull { it.clientId == photo.clientId }
                viewerIndex = -1
            },
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        // peer and the nick in the presence line both read the user's profile by androidId on the
        // operator side and the "operator" profile on the user side. A blank or missing nick adds
        // no prefix, so the line is just the user name or the presence text.
        ChatHeader(
            ticket = liveTicket,
            operatorMode = operator,
            subtitle = userName.orEmpty(),
            peer = if (operator) profiles[liveTicket.androidId] else profiles["operator"],
            onPeerClick = if (operator) {{ moderateProfile = true }} else null,
            // Ник собеседника и статус.
            presenceLine = (profiles[if (operator) liveTicket.androidId else "operator"]?.nick?.takeIf { it.isNotBlank() }
                ?.let { "$it · " }.orEmpty()) + if (operator) {
                    // A null userName gives an empty part instead of the text "null".
                    userName.orEmpty()
                } else {
                    // «оператор в сети» либо «оператор был …».
                    if (presence.online) {
                        "оператор в сети"
                    } else {
                        "оператор был " + formatLastSeen(presence.lastSeen)
                    }
                },
            online = presence.online,
            peerTyping = peerTyping,
            onBack = onBack,
            onStatusChange = onStatusChange,
            onEdit = if (operator && onPriorityCategoryChange != null) {{ ticketMeta = true }} else null,
            onExport = onOpenTicket,
            selecting = selecting,
            selectedCount = selectedIds.size,
            onToggleSelection = {
                selecting = !selecting
                if (selecting) selectedIds = emptySet()
            },
            onBatchDownload = if (onAttach != null && selectedIds.isNotEmpty()) {
                {
                    // Forwards the attachments of the selected messages in list order and clears
                    // the selection. Select mode stays on. The action exists only while onAttach
                    // is set and something is selected.
                    val atts = all.filter { it.clientId in selectedIds }.flatMap { it.attachments }
                    onAttach(atts)
                    selectedIds = emptySet()
                }
            } else null,
        )

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Items are keyed by clientId, and Compose requires keys in a LazyColumn to be unique,
            // so each message needs its own clientId.
            items(all, key = { it.clientId }) { m ->
                MessageRow(
                    message = m,
                    isOutgoing = m.sender == mySender,
                    registry = reveal,
                    repository = repo,
                    voicePlaybackState = voice,
                    selecting = selecting,
                    selectedKeys = if (m.clientId in selectedIds) m.attachments.map { "${m.clientId}:${it.blobId}" }.toSet() else emptySet(),
                    onToggle = {
                        selectedIds = if (m.clientId in selectedIds)
                            selectedIds - m.clientId else selectedIds + m.clientId
                    },
                    onLongClick = { menuFor = m },
                    onAttachmentClick = { att ->
                        viewerIndex = photos.indexOfFirst { it.clientId == m.clientId && it.name == att.name }
                    },
                )
            }
        }

        // Only the user sees the closed-ticket notice; the operator gets no such line.
        if (liveTicket.status == TicketStatus.CLOSED && !operator) {
            Text(
                "Тикет закрыт. Напишите — и он откроется снова.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                color = colors.textDim,
                fontSize = 12.sp,
                fontFamily = Inter,
            )
        }

        // Text and attachments go straight to the repo, but picked photos go to the preview screen
        // through pendingPhotos before they are sent.
        InputBar(
            onSendText = { text -> repo.sendText(ticket.id, text) },
            onSendFiles = { files, kind, text -> repo.sendAttachments(ticket.id, files, kind = kind, text = text) },
            onPickedFiles = { pendingPhotos = it },
            onTyping = { repo.sendTyping(ticket.id) },
            cacheDir = repo.cacheDir(),
        )
    }

    // Menu for the long-pressed message. Copy and delete both clear menuFor, and delete hands the
    // message to the confirmation dialog.
    menuFor?.let { ctxMsg ->
        MessageMenu(
            message = ctxMsg,
            isOwn = ctxMsg.sender == mySender,
            onDismiss = { menuFor = null },
            onCopy = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("message", ctxMsg.text))
                menuFor = null
            },
            onDelete = {
                confirmDelete = ctxMsg
                menuFor = null
            },
        )
    }

    confirmDelete?.let { del ->
        // Удалить можно лишь своё, живое.
        val mineLive = del.sender == mySender && !del.deleted
        // Local deletion runs at once in the callback. Deletion for both sides closes the dialog
        // first and then calls the repo in a coroutine.
        DeleteDialog(
            title = "Удалить сообщение?",
            showForAll = mineLive,
            forAllNote = if (operator) "Исчезнет и у пользователя" else "Исчезнет и у оператора",
            onDismiss = { confirmDelete = null },
            onMine = {
                repo.deleteMessageForMe(del)
                confirmDelete = null
            },
            onAll = {
                confirmDelete = null
                scope.launch { repo.deleteMessageForAll(del) }
            },
        )
    }

    // The dialog needs both the flag and the operator role, even though only the operator header
    // sets the flag.
    if (moderateProfile && operator) {
        ModerateProfileDialog(repo, liveTicket.androidId, profiles[liveTicket.androidId]) { moderateProfile = false }
    }
    // Saving passes the chosen priority and category to the caller and closes the dialog. It is
    // shown only while the callback exists.
    if (ticketMeta && onPriorityCategoryChange != null) {
        TicketMetaDialog(
            ticket = liveTicket,
            onDismiss = { ticketMeta = false },
            onSave = { p, cat ->
                onPriorityCategoryChange(p, cat)
                ticketMeta = false
            },
        )
    }
}

/*
 * Renders a modal dialog over a dimmed full-screen backdrop, in which a ticket's priority and
 * category are edited in local Compose state and passed back only through onSave. The two
 * selectors write into that state. Cancelling or tapping the backdrop calls onDismiss and drops
 * the edits, while saving passes the current pair upward. The state is keyed on the ticket, so it
 * resets whenever the caller supplies a different ticket or new stored values.
 */
// Ticket metadata dialog, where the user reviews and changes a ticket's priority and category.
@Composable
private fun TicketMetaDialog(
    ticket: Ticket,
    onDismiss: () -> Unit,
    onSave: (TicketPriority, TicketCategory) -> Unit,
) {
    val colors = LocalChatColors.current
    // Keying remember on the id and the stored priority discards an unsaved selection and reloads
    // it when either changes, so a dialog reused for another ticket never shows the previous
    // ticket's choice.
    var priority by remember(ticket.id, ticket.priority) { mutableStateOf(ticket.priority) }
    // A ticket with no category starts on QUESTION, so saving without touching the selector still
    // sends QUESTION rather than null.
    var category by remember(ticket.id, ticket.category) {
        mutableStateOf(ticket.category ?: TicketCategory.QUESTION)
    }
    // Color 0xCC000000 is black at alpha 204 of 255, about 80 percent opaque, and the whole
    // backdrop is clickable and dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Remembered so the panel's click handler keeps one interaction source across
        // recompositions, and with indication null no ripple appears when the panel is tapped.
        val interactionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .padding(18.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface)
                // Swallows clicks so they don't reach the dismissing backdrop.
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {},
                )
                .padding(16.dp),
        ) {
            Text("КАТЕГОРИЯ И ПРИОРИТЕТ", color = colors.accent, fontFamily = inter,
                fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            Text("Приоритет", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            // Choosing a value only updates local state, and nothing reaches the caller until save
            // is pressed.
            PrioritySelector(
                selected = priority,
                onSelect = { priority = it },
                colors = colors,
            )
            Spacer(Modifier.height(12.dp))
            Text("Категория", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            CategorySelector(
                category = category,
                onSelect = { category = it },
                colors = colors,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Cancel behaves like a backdrop tap, so the local edits are discarded.
                Text(
                    text = "[ ОТМЕНА ]",
                    color = colors.textDim,
                    fontFamily = inter,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(8.dp),
                )
                Text(
                    text = "[ СОХРАНИТЬ ]",
                    color = colors.accent,
                    fontFamily = inter,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable {
                            // Sends the current local pair. The dialog does not call onDismiss
                            // itself, so whether it closes after saving depends on what onSave
                            // does.
                            onSave(priority, category)
                        }
                        .padding(8.dp),
                )
            }
        }
    }
}

/*
 * Builds a chat message's long-press menu as a dimmed full-screen overlay, plus small helpers that
 * read the ticket dialog's selections. MessageMenu picks which rows to show from the message's
 * state, and each row is drawn by MenuRow with the shared chat font and its own color. The apply
 * helper reads both MutableState values only when it is called, so the confirm callback gets the
 * current choices.
 */
/**
 * Reads the state when called, not when the dialog was built, so the latest selection is returned.
 */
private fun ticketMetaDialogPriority(state: MutableState<TicketPriority>) = state.value

private fun ticketMetaDialogCategory(state: MutableState<TicketCategory>) = state.value

// Passes the currently selected priority and category to the confirm callback.
private fun ticketMetaDialogApply(
    onSave: (TicketPriority, TicketCategory) -> Unit,
    priority: MutableState<TicketPriority>,
    category: MutableState<TicketCategory>
) {
    // Priority is passed first and category second, matching the callback's parameter order.
    onSave(ticketMetaDialogPriority(priority), ticketMetaDialogCategory(category))
}

@Composable
private fun MessageMenu(
    message: Message,
    isOwn: Boolean,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    // Colors come from the composition local, so the menu follows whatever ChatColors the
    // surrounding screen provides.
    val colors: ChatColors = LocalChatColors.current
    // Dimmed full-screen backdrop; tapping it dismisses the menu.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color(0x99000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Clipping comes before the surface background, so the background takes the rounded 14 dp
        // corners, and the card never grows past 260 dp wide.
        Column(
            modifier = Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(14.dp)).background(colors.surface).padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Copy appears only when there is text and the message is not deleted, so an empty or
            // deleted message shows only the delete row.
            if (message.text.isNotEmpty() && !message.deleted) {
                MenuRow(text = "⧉  Копировать текст", color = colors.text, onClick = onCopy)
            }
            MenuRow(text = "🗑  Удалить", color = colors.danger, onClick = onDelete)
        }
    }
}

@Composable
private fun MenuRow(text: String, color: Color, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded shape, and padding
    // after clickable makes the whole padded row tappable.
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        fontFamily = Inter,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    )
}

/*
 * Renders a full-screen delete-confirmation overlay for a chat message, plus private helpers to
 * copy text to the system clipboard and to compare two epoch-second timestamps by local calendar
 * day. DeleteDialog dims the screen, centres a card and builds one or two DeleteOption rows,
 * routing each tap to one of the caller's callbacks. Colours come from LocalChatColors and text
 * uses the shared inter font. No state is kept here; closing the dialog is up to the caller's
 * callbacks.
 */
// ── Delete-диалог ────────────────────────────────────────────────────────────
@Composable
fun DeleteDialog(
    title: String,
    showForAll: Boolean,
    forAllNote: String,
    onDismiss: () -> Unit,
    onMine: () -> Unit,
    onAll: () -> Unit,
) {
    // Colours come from the composition local, so the dialog follows whatever palette an enclosing
    // provider supplies.
    val c = LocalChatColors.current
    // Затемнённый фон: тап мимо карточки закрывает диалог.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The first 24dp padding keeps the card off the screen edges before the 320dp width cap,
        // and the second 16dp, applied after the background, insets the content inside the card.
        Column(
            Modifier.padding(24.dp).widthIn(max = 320.dp)
                .clip(RoundedCornerShape(16.dp)).background(c.surface).padding(16.dp),
        ) {
            Text(title, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            Spacer(Modifier.height(4.dp))
            Text("Выбери, откуда оно исчезнет.", color = c.textDim, fontSize = 12.sp, fontFamily = inter)
            Spacer(Modifier.height(12.dp))

            // The "only for me" row is always shown; only its note changes, warning when
            // showForAll is false that the other side keeps the message.
            DeleteOption(
                title = "Удалить только у себя",
                note = if (showForAll) "Собеседник его по-прежнему видит" else "У собеседника оно останется — чужое стереть нельзя",
                color = c.text,
                onClick = onMine,
            )
            // The spacer and danger-coloured "for everyone" row appear only together, and
            // forAllNote is shown only in this case.
            if (showForAll) {
                Spacer(Modifier.height(6.dp))
                DeleteOption(
                    title = "Удалить у всех",
                    note = forAllNote,
                    color = c.danger,
                    onClick = onAll,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Clipping before clickable keeps the ripple rounded, and the padding after clickable
            // widens the tap target beyond the text.
            Text(
                "Отмена",
                color = c.textDim, fontSize = 13.sp, fontFamily = inter,
                modifier = Modifier.align(Alignment.End)
                    .clip(RoundedCornerShape(9.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

@Composable
private fun DeleteOption(
    title: String, note: String, color: Color, onClick: () -> Unit,
) {
    val c = LocalChatColors.current
    // Clip and background come before clickable so the ripple stays inside the rounded row, and
    // the padding after it makes the whole row tappable.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(11.dp)).background(c.background)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 10.dp),
    ) {
        Text(title, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
        Text(note, color = c.textDim, fontSize = 11.sp, fontFamily = inter)
    }
}

// ── Copy menu ─────────────────────────────────────────────────────────────────
internal fun copyToClipboard(context: Context, text: String) {
    // If the clipboard service is unavailable, the copy silently does nothing.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return
    // The label is only the clip's description; the copied content is text.
    cm.setPrimaryClip(ClipData.newPlainText("сообщение", text))
}

// ── Time / date helpers ───────────────────────────────────────────────────────
private fun sameDay(a: Long, b: Long): Boolean {
    // Inputs are seconds, not milliseconds, and days follow the device's zone: in a UTC-1 zone, 0
    // falls on 31 December and 3600 on 1 January, so they differ.
    val da = Instant.ofEpochSecond(a).atZone(ZoneId.systemDefault()).toLocalDate()
    val db = Instant.ofEpochSecond(b).atZone(ZoneId.systemDefault()).toLocalDate()
    return da == db
}

/*
 * Draws the header strip of a support chat screen for one Ticket, stacking a title row, a meta
 * row, an optional operator status switcher and a divider. ChatHeader keeps no state of its own.
 * Everything arrives as parameters, and taps go back through callbacks. A null callback hides its
 * control or leaves it inert. Colors are read once from LocalChatColors and passed down to the
 * badges and to statusColor, which also serves callers outside this function.
 */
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

/*
 * Renders one support-chat message as an animated bubble. The RevealRegistry is checked on first
 * composition, and only unseen messages claim a delay and spring in. The spring's progress drives
 * a graphics layer, so the animation changes only how the bubble is drawn. Inside the bubble,
 * media or attachments come first, then the deleted, undecryptable or rich-text body, then a
 * footer with the send time, delivery state and a retry action bound to the repository.
 */
// Draws one chat message bubble with its attachments, delivery footer and entry animation.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    message: Message, isOutgoing: Boolean,
    registry: RevealRegistry,
    repository: SupportRepository, voicePlaybackState: VoicePlaybackState,
    onLongClick: () -> Unit, selecting: Boolean,
    selectedKeys: Set<String>,
    onToggle: (String) -> Unit,
    onAttachmentClick: (Attachment) -> Unit,
) {
    val c = LocalChatColors.current
    // The entrance plays once per message: the RevealRegistry remembers which rows
    // were already shown and tells how long a new row has to wait before appearing.
    val msgKey = message.clientId
    // This is computed once per clientId. A message that is already seen starts fully revealed,
    // and the effect below returns at once, so the entrance is not replayed.
    val alreadySeen = remember(msgKey) { registry.isSeen("msg:$msgKey") }
    val reveal = remember(msgKey) {
        Animatable(if (alreadySeen) 1f else 0f)
    }
    // Keyed on msgKey, so the effect restarts only when this row shows a different message. Only
    // unseen messages reach claim, and a wait of zero or less starts the spring immediately.
    LaunchedEffect(msgKey) {
        if (alreadySeen) return@LaunchedEffect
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
                        val onAction = remember(onToggle, message, att) { { toggleAttachment(onToggle, message, att) } }
                        // Each attachment is marked selected when its message-and-blob key is in
                        // selectedKeys.
                        AttachmentView(
                            message, att, repository, voicePlaybackState,
                            onAttachmentClick, selecting, key in selectedKeys,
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
                        color = c.text, linkColor = c.accent, codeColor = c.textDim,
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
                        epochSeconds = message.sentAt,
                        own = isOutgoing,
                        delivery = message.delivery,
                        onRetry = remember(repository, message) {
                            { retryMessage(repository, message) }
                        },
                    )
                }
            }
        }
    }
}

/*
 * Forwards two chat actions, toggling an attachment and retrying a message, to a callback or the
 * repository, keyed by the message's clientId, and draws an animated pending indicator. The
 * helpers hold no state; the indicator's only state is its infinite transition, which lasts while
 * it stays composed.
 */
// Reports the clicked attachment as "<clientId>:<blobId>".
private fun toggleAttachment(
    onToggle: (String) -> Unit,
    message: Message,
    attachment: Attachment,
) {
    // For example, clientId "c1" and blobId "b9" reach the callback as "c1:b9".
    onToggle(message.clientId + ":" + attachment.blobId)
}

private fun retryMessage(
    repository: SupportRepository,
    message: Message,
) {
    // Only the clientId is passed, so the repository must find the message by that key.
    repository.retry(message.clientId)
}

// Small hovering saucer shown while a message is pending.
@Composable
private fun PendingUfo(color: Color) {
    val transition = rememberInfiniteTransition(label = "pending-ufo")
    // Lift runs from -1.5 to 1.5 over 1200 ms and back in reverse, giving a continuous bob.
    val lift by transition.animateFloat(
        initialValue = -1.5f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pending-ufo-lift",
    )
    Canvas(
        modifier = Modifier
            .size(22.dp)
            .graphicsLayer { translationY = lift },
    ) {
        // X positions scale from half the width, so a shape spanning a to b times center is
        // symmetric when a + b = 2.
        val center = size.width / 2f
        val glow = color.copy(alpha = 0.18f)
        // The glow is drawn first so the body oval drawn next covers its upper edge.
        drawOval(
            color = glow,
            topLeft = Offset(center * 0.42f, size.height * 0.6f),
            size = Size(center * 1.16f, size.height * 0.25f),
        )
        drawOval(
            color = color,
            topLeft = Offset(center * 0.22f, size.height * 0.43f),
            size = Size(center * 1.56f, size.height * 0.28f),
        )
        drawCircle(
            color = color.copy(alpha = 0.82f),
            radius = size.height * 0.17f,
            center = Offset(center, size.height * 0.56f),
            style = Stroke(width = 1.3.dp.toPx()),
        )
        drawLine(
            color = color.copy(alpha = 0.4f),
            start = Offset(center * 0.65f, size.height * 0.73f),
            end = Offset(center * 0.82f, size.height * 0.94f),
            strokeWidth = 1.2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // This mirrors the previous line about center: 1 ± 0.35 at the top and 1 ± 0.18 at the
        // bottom.
        drawLine(
            color = color.copy(alpha = 0.4f),
            start = Offset(center * 1.35f, size.height * 0.73f),
            end = Offset(center * 1.18f, size.height * 0.94f),
            strokeWidth = 1.2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/*
 * Renders one chat attachment and manages its download. The composable keeps three pieces of state
 * keyed by the attachment's blobId: the local file, the download fraction and a loading flag.
 * Because of that key, the state resets when another attachment takes the same slot. A local fetch
 * function writes results back into that state, and a launched effect decides once per blobId
 * whether to download without a tap. The final branch picks a voice player, a picture box or a
 * file card, and all three read the same state.
 */
// Draws a single attachment as a voice player, a file row or a picture preview, and
// starts fetching the attachment when it is needed.
@Composable
private fun AttachmentView(
    message: Message,
    attachment: Attachment,
    repository: SupportRepository,
    voice: VoicePlaybackState,
    onOpenMedia: (Attachment) -> Unit,
    selecting: Boolean = false,
    selected: Boolean = false,
    onToggle: () -> Unit = {},
) {
    val c = LocalChatColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the stored localPath only if that file exists on disk; a null value is what
    // tells fetch a download is still needed.
    val local = remember(attachment.blobId) {
        mutableStateOf(attachment.localPath?.let { File(it) }?.takeIf { it.exists() })
    }
    val progress = remember(attachment.blobId) { mutableStateOf(0f) }
    val loading = remember(attachment.blobId) { mutableStateOf(false) }

    // Returns early while a download is running or once a file is present, so a tap arriving after
    // the automatic fetch does not start a second download.
    fun fetch() {
        if (loading.value) return
        if (local.value != null) return
        loading.value = true
        progress.value = 0f
        scope.launch {
            // The callback turns byte counts into a fraction, for example 512 of 2048 gives 0.25;
            // a total of zero or less leaves progress unchanged, and coerceIn caps it at 1 if done
            // exceeds total.
            val file = repository.fetchAttachment(message, attachment) { done, total ->
                if (total > 0) progress.value = (done.toFloat() / total).coerceIn(0f, 1f)
            }
            // Loading is cleared whether or not a file came back; a null result leaves local empty
            // so a later tap can try again.
            loading.value = false
            if (file != null) local.value = file
        }
    }

    LaunchedEffect(attachment.blobId) {
        // Voice notes and video previews always download; images and photos download only when
        // MediaTools.isUnmetered reports true; anything else waits for a tap. The voice case is
        // checked first, so a voice attachment is fetched even if its name looks like an image.
        val shouldFetch = when {
            message.kind == MessageKind.VOICE -> true
            attachment.kind == "preview" && message.kind == MessageKind.VIDEO -> true
            MediaTools.isImage(attachment.name) || message.kind == MessageKind.PHOTO ->
                MediaTools.isUnmetered(context)
            else -> false
        }
        if (shouldFetch) fetch()
    }

    when {
        message.kind == MessageKind.VOICE -> {
            // Joining clientId and blobId gives each attachment its own playback key, and
            // isPlaying holds only when the shared voice state names this key.
            val key = "${message.clientId}:${attachment.blobId}"
            val isPlaying = voice.playingId == key
            VoicePlayer(voice, key, local.value)
            Row(
                modifier = Modifier.fillMaxWidth().padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The same button stops this clip when it is playing and otherwise asks the shared
                // state to play it.
                PlayButton(
                    playing = isPlaying,
                    background = c.background,
                    color = c.accent,
                ) { if (isPlaying) voice.stop() else voice.play(key) }
                Column(modifier = Modifier.weight(1f)) {
                    // An empty waveform is drawn as 28 equal bars of 30, and the played part stays
                    // at zero unless this key is the one playing.
                    Waveform(
                        levels = attachment.waveform.ifEmpty { List(28) { 30 } },
                        progress = if (isPlaying) voice.progress else 0f,
                        color = c.accent,
                        dimColor = c.textDim.copy(alpha = 0.5f),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        formatDuration(attachment.durationMs),
                        color = c.textDim, fontSize = 11.sp, fontFamily = inter,
                    )
                }
            }
        }
        MediaTools.isImage(attachment.name) || message.kind == MessageKind.PHOTO -> {
            val file = local.value
            // The preview is derived from the current file, so it stays null until a download sets
            // local.
            val image by rememberPreview(file)
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.background)
                    .clickable {
                        // The selecting flag takes precedence over everything and hands the tap
                        // to the caller; otherwise a downloaded file opens and a missing one is
                        // fetched.
                        if (selecting) onToggle()
                        else if (file != null) onOpenMedia(attachment)
                        else fetch()
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (image != null) {
                    Image(
                        bitmap = image!!,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Shown until a preview exists, with the running progress and a marker when
                    // the attachment kind is original.
                    DownloadStub(
                        determinate = loading.value,
                        percent = progress.value,
                        size = attachment.size,
                        isOriginal = attachment.kind == "original",
                    )
                }
                // A video message reaches this branch only when its attachment name counts as an
                // image, and the play overlay appears only after the preview has loaded.
                if (message.kind == MessageKind.VIDEO && image != null) {
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("▶", color = c.text, fontSize = 18.sp)
                    }
                }
            }
        }
        else -> {
            // File card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.background)
                    .clickable {
                        // The card only downloads; once local is set, fetch returns at once, so
                        // tapping a finished file has no effect here.
                        fetch()
                    }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(38.dp).clip(RoundedCornerShape(50)).background(c.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check mark appears as soon as a local file exists; the arrow means a
                    // download is still needed.
                    Text(
                        if (local.value != null) "✓" else "⤓",
                        color = c.background, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(attachment.name.ifEmpty { "файл" }, color = c.text, fontSize = 14.sp, fontFamily = inter, maxLines = 1)
                    // The size text gains a suffix only for attachments whose kind is original.
                    Text(
                        "${formatSize(attachment.size)}${if (attachment.kind == "original") " · без сжатия" else ""}",
                        color = c.textDim, fontSize = 11.sp, fontFamily = inter,
                    )
                }
                // The fraction is truncated to a whole percent, so 0.437 shows as 43%, and the
                // label disappears when loading ends.
                if (loading.value) Text(
                    "${(progress.value * 100).toInt()}%",
                    color = c.accent, fontSize = 12.sp, fontFamily = inter,
                )
            }
        }
    }
}

/*
 * Helpers for attachments in chat messages. A click is routed three ways: voice attachments toggle
 * playback, files already on disk are opened, and anything else is downloaded. A download fills
 * caller-owned Compose states, so the calling composable recomposes as the loading flag, file and
 * progress change. The download placeholder reads that progress and draws either a filling ring or
 * a spinning arc, with a label under it.
 */
// Загружает вложение один раз: пропускает, если загрузка уже идёт или файл уже получен.
private fun fetchAttachmentView(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    fileState: MutableState<File?>,
    repository: SupportRepository,
    message: Message,
    attachment: Attachment,
    progressState: MutableState<Float>,
) {
    if (loadingState.value || fileState.value != null) return
    loadingState.value = true
    scope.launch {
        // The callback turns bytes into a fraction. For example, 512 of 2048 gives 0.25. When the
        // total is zero or negative (unknown), progress stays at 0, so the placeholder keeps
        // spinning.
        fileState.value = repository.fetchAttachment(message, attachment) { downloaded, total ->
            progressState.value = if (total > 0) downloaded / total.toFloat() else 0f
        }
        // The loading flag is cleared only after the fetch returns and the file state has been
        // set. Until then, repeat clicks are ignored by the guard at the top.
        loadingState.value = false
    }
}

private fun toggleVoicePlayback(
    playbackState: VoicePlaybackState,
    isPlaying: Boolean,
    messageId: String,
) {
    // Tapping the message that is playing clears playingId, which stops it. Tapping any other
    // message replaces playingId, so one shared state allows only one message to play at a time.
    // Progress resets either way, so the new clip starts from zero.
    playbackState.playingId = if (isPlaying) null else messageId
    playbackState.progress = 0f
}

private fun handleAttachmentClick(
    isVoice: Boolean,
    onTogglePlayback: () -> Unit,
    localFile: File?,
    onOpen: (Attachment) -> Unit,
    attachment: Attachment,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    fileState: MutableState<File?>,
    repository: SupportRepository,
    message: Message,
    progressState: MutableState<Float>,
) {
    // Voice attachments are checked first, so they toggle playback even when a local file exists.
    // Other attachments open only once downloaded and otherwise start a download.
    if (isVoice) {
        onTogglePlayback()
    } else if (localFile != null) {
        onOpen(attachment)
    } else {
        fetchAttachmentView(scope, loadingState, fileState, repository, message, attachment, progressState)
    }
}

@Composable
private fun DownloadStub(determinate: Boolean, percent: Float, size: Long, isOriginal: Boolean) {
    val palette = LocalChatColors.current
    val spin = rememberInfiniteTransition(label = "dl-spin")
    // The angle sweeps 0 to 360 degrees every 1000 ms at constant speed. It drives the
    // indeterminate spinner below.
    val angle by spin.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "dl-spin-angle",
    )
    // The ring follows a smoothed copy of percent, so jumps between progress callbacks are
    // animated.
    val animatedPercent by animateFloatAsState(percent, label = "dl-progress")
    Box(contentAlignment = Alignment.Center) {
        if (determinate) {
            Canvas(modifier = Modifier.size(46.dp)) {
                val strokeWidth = 2.6.dp.toPx()
                // Below 1% the ring would be nearly empty, so a rotating 100-degree arc is shown
                // instead. For example, 0.3 draws a faint full track plus a 108-degree arc
                // starting at the top (-90 degrees).
                if (animatedPercent > 0.01f) {
                    drawArc(palette.accent.copy(alpha = 0.22f), 0f, 360f, useCenter = false, style = Stroke(strokeWidth))
                    drawArc(
                        palette.accent, -90f, animatedPercent * 360f, useCenter = false,
                        style = Stroke(strokeWidth, cap = StrokeCap.Round),
                    )
                } else {
                    withTransform({ rotate(angle, center) }) {
                        drawArc(
                            palette.accent, 0f, 100f, useCenter = false,
                            style = Stroke(strokeWidth, cap = StrokeCap.Round),
                        )
                    }
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The label uses the raw percent, not the animated one, and truncates it. For example,
            // 0.357 shows 35%. When not determinate, no ring is drawn and only the glyph appears.
            Text(
                if (determinate) "${(100 * percent).toInt()}%" else "\u2913",
                color = palette.accent, fontSize = 24.sp, fontFamily = inter,
            )
            // The formatted size is followed by the "оригинал" suffix only when the attachment is
            // marked as the original.
            Text(
                formatSize(size) + if (isOriginal) " · оригинал" else "",
                color = palette.textDim, fontSize = 11.sp, fontFamily = inter,
            )
        }
    }
}

/*
 * Helpers for a chat screen's message composer: thin getters and setters over Compose MutableState
 * holders, the start and finish steps of voice recording, coroutine launchers for picked files and
 * camera photos, per-video sending, and the lock rail drawn above the mic. startRecording and
 * finishRecording share the recState, locked and cancelling holders, so a recording must start
 * successfully before finishing means anything. Every send goes through the same onSend callback
 * as a list of OutFile, a MessageKind and a text string.
 */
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
internal fun daytimeHaptic(haptics: HapticFeedback) {
    // The time is read once, so both bounds are checked against the same instant: 7:59 does not
    // vibrate, 8:00 and 19:59 do, and 20:00 does not.
    val time = LocalTime.now()
    if (!time.isBefore(LocalTime.of(8, 0)) && time.isBefore(LocalTime.of(20, 0))) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

internal fun startRecording(
    recorder: VoiceRecorder,
    dir: File,
    recState: MutableState<RecState>,
    locked: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
    haptics: HapticFeedback,
) {
    // State changes only when start returns true; on false, recState, locked and cancelling keep
    // their old values and there is no vibration.
    if (recorder.start(dir)) {
        setRecState(recState, RecState.HELD)
        // Clearing locked and cancelling makes each new recording begin unlocked and not
        // cancelling, whatever the previous one ended as.
        setLocked(locked, false)
        setCancelling(cancelling, false)
        daytimeHaptic(haptics)
    }
}

internal fun finishRecording(
    recorder: VoiceRecorder,
    recState: MutableState<RecState>,
    haptics: HapticFeedback,
    onSend: (List<OutFile>, MessageKind, String) -> Unit,
    locked: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
    keep: Boolean,
) {
    // The state returns to IDLE and the haptic fires before stop is called, whether or not the
    // clip is discarded.
    setRecState(recState, RecState.IDLE)
    daytimeHaptic(haptics)
    val result = recorder.stop(keep)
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

internal fun onFilesPicked(
    scope: CoroutineScope,
    onSend: (List<OutFile>, MessageKind, String) -> Unit,
    context: Context,
    workDir: File,
    uris: List<Uri>,
) {
    // An empty selection returns without launching a coroutine.
    if (uris.isEmpty()) return
    scope.launch { copyPickedFiles(uris, onSend, context, workDir) }
}

internal fun onPhotoTaken(
    scope: CoroutineScope,
    workDir: File,
    onPhoto: (List<File>) -> Unit,
    bmp: Bitmap?,
) {
    // A null bitmap launches nothing.
    if (bmp == null) return
    scope.launch { savePhoto(bmp, workDir, onPhoto) }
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
    // The stop button always keeps the recording, because it passes keep = true.
    finishRecording(recorder, recState, haptics, onSend, locked, cancelling, keep = true)
}

// Carril del candado sobre el micro: 🔒 + flecha ▲; se resalta con `active`.
@Composable
internal fun LockRail(active: Boolean) {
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

/*
 * Draws the status strip shown while a voice message is recording, as one private composable whose
 * colours come from LocalChatColors. Callers drive it entirely through parameters: elapsed time,
 * the amplitude history in levels, and the locked and willCancel flags that choose the trailing
 * control. Inside, two independent animations run: an endless blink on the dot and a spring that
 * follows the newest amplitude to tint a rounded halo. Only the locked branch wires onCancel to a
 * clickable element, while hold mode shows a text hint alone.
 */
// Recording indicator: a pulsing dot, the elapsed time, a live waveform and
// either a cancel button or a hint line.
@Composable
internal fun RecordingIndicator(
    elapsedMillis: Long,
    willCancel: Boolean,
    locked: Boolean,
    levels: List<Int>,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalChatColors.current
    // Pulsing red dot — a slow blink like "recording".
    val pulse = remember { Animatable(1f) }
    // Keyed on Unit, the effect starts once when the indicator enters composition and is cancelled
    // when it leaves, which is what stops the otherwise endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            // Each half lasts 500 ms, so one blink from full opacity down to 25% and back takes
            // one second.
            pulse.animateTo(0.25f, tween(500))
            pulse.animateTo(1f, tween(500))
        }
    }
    // The current mic amplitude (0..100 from [levels]) smoothly blooms
    // behind the recording slot, so the indicator breathes with the voice.
    val micLevel = levels.lastOrNull()?.toFloat()?.div(100f) ?: 0f
    // With a last level of 50, micLevel is 0.5 and glow eases toward it rather than jumping on
    // every sample; an empty list targets 0.
    val glow by animateFloatAsState(
        targetValue = micLevel,
        animationSpec = androidx.compose.animation.core
            .spring(stiffness = 200f),
        label = "mic-glow",
    )
    val glowColor = colors.danger
    Row(
        modifier = modifier
            .drawBehind {
                // The threshold skips drawing during near-silence; otherwise alpha runs from about
                // 0.10 up to 0.32, for example 0.21 at a glow of 0.5.
                if (glow > 0.02f) {
                    drawRoundRect(
                        color = glowColor.copy(alpha = 0.10f + glow * 0.22f),
                        cornerRadius =
                            androidx.compose.ui.geometry.CornerRadius(20.dp.toPx()),
                    )
                }
            }
            .clip(RoundedCornerShape(20.dp))
            .background(colors.background)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 9 dp square with 50% corners is a circle whose alpha is read from pulse on every
        // frame.
        Box(
            Modifier.size(9.dp).clip(RoundedCornerShape(50))
                .background(colors.danger.copy(alpha = pulse.value)),
        )
        Text(formatDuration(elapsedMillis), color = colors.text, fontSize = 14.sp,
            fontFamily = inter)
        // Live tail of the amplitude stream — stays fully lit.
        Waveform(
            levels = levels.takeLast(24),
            progress = 1f,
            color = colors.accent,
            dimColor = colors.accent,
            modifier = Modifier.weight(1f),
        )
        // Locked mode shows an explicit cancel control; hold mode shows the
        // swipe-target hint.
        if (locked) {
            // Clipping before clickable keeps the ripple inside the rounded shape, and padding
            // after it widens the tap area.
            Text(
                text = "Отмена",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onCancel() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = colors.danger,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = inter,
            )
        } else {
            // The hint turns to the danger colour when willCancel says releasing now will discard
            // the recording.
            Text(
                text = if (willCancel) "отпустите — отмена" else "◀ отмена · ▲ закрепить",
                color = if (willCancel) colors.danger else colors.textDim,
                fontSize = 11.sp,
                fontFamily = inter,
            )
        }
    }
}

/*
 * Each helper touches exactly one Compose state holder: setters assign its value, readers return
 * it, and none adds checks or side effects.
 */
// Small state setters and value readers that the chat screen's composables use for their UI state.

private fun setTicketCategory(state: MutableState<TicketCategory>, category: TicketCategory) { state.value = category }

/**
 * Reading state.value inside a composable subscribes that composable to later changes of this
 * alpha.
 */
private fun pendingUfoAlpha(state: State<Float>): Float = state.value

/**
 * Passing null clears the attachment; the file is stored as given, with no check that it exists.
 */
private fun setAttachmentFile(state: MutableState<File?>, file: File?) { state.value = file }

private fun attachmentBitmap(state: State<ImageBitmap?>): ImageBitmap? = state.value

/**
 * This and the next reader have identical bodies, so which progress each returns depends only on
 * the state the caller passes.
 */
private fun downloadStubProgressFirst(state: State<Float>): Float = state.value

private fun downloadStubProgressSecond(state: State<Float>): Float = state.value

/**
 * The whole TextFieldValue is stored, so text and selection change together.
 */
private fun setInputValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

private fun setRecState(state: MutableState<RecState>, recState: RecState) { state.value = recState }

private fun inputBarFlag(state: State<Boolean>): Boolean = state.value

private fun recordingIndicatorLevel(state: State<Float>): Float = state.value

private fun sendButtonEnabled(state: State<Boolean>): Boolean = state.value

private fun sendButtonAlpha(state: State<Float>): Float = state.value

private fun micButtonAlpha(state: State<Float>): Float = state.value
