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

    var selected by remember { mutableStateOf<Message?>(null) }
    // Сообщение, ожидающее подтверждения удаления.
    var confirmDelete by remember { mutableStateOf<Message?>(null) }
    // Полноэкранный просмотр фото: индекс в списке фото чата, -1 — закрыт.
    var viewerIndex by remember { mutableStateOf(-1) }
    // Фото, выбранные для отправки: экран предпросмотра.
    var pendingPhotos by remember { mutableStateOf<List<File>>(emptyList()) }
    // Режим выбора сообщений и отмеченные сообщения.
    var menuOpen by remember { mutableStateOf(false) }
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
                withContext(Dispatchers.IO) {
                    // If the resolver returns no stream, nothing is written. Both streams are
                    // closed by use.
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        src.inputStream().use { it.copyTo(out) }
                    }
                }
            }
        }
        // The copy captured src before this line, so clearing pendingSave does not affect a copy
        // already running.
        pendingSave = null
    }
    // Новое сообщение: прокручиваем вниз, если лента у конца.
    LaunchedEffect(all.size) {
        // Auto-scroll happens only near the bottom, when the first visible index is at least size
        // minus 4. With 20 messages, a first visible index of 16 scrolls to item 19, while 10
        // leaves the position alone. Edits that keep the count never scroll.
        if (all.isNotEmpty() && listState.firstVisibleItemIndex >= all.size - 4) {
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
        // myProfile and the nick in the subtitle both read the user's profile by androidId on the
        // operator side and the "operator" profile on the user side. A blank or missing nick adds
        // no prefix, so the subtitle is just the user name or the presence text.
        ChatHeader(
            ticket = liveTicket,
            operator = operator,
            userName = userName,
            myProfile = if (operator) profiles[liveTicket.androidId] else profiles["operator"],
            onModerateProfile = if (operator) {{ moderateProfile = true }} else null,
            // Ник собеседника и статус.
            subtitle = (profiles[if (operator) liveTicket.androidId else "operator"]?.nick?.takeIf { it.isNotBlank() }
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
            onOpenTicket = onOpenTicket,
            selectMode = menuOpen,
            selectedCount = selectedIds.size,
            onToggleSelectMode = {
                menuOpen = !menuOpen
                if (menuOpen) selectedIds = emptySet()
            },
            onRotateSelected = if (onAttach != null && selectedIds.isNotEmpty()) {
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
                MessageBubble(
                    message = m,
                    mySender = mySender,
                    cache = reveal,
                    repo = repo,
                    voice = voice,
                    selectMode = menuOpen,
                    selected = m.clientId in selectedIds,
                    onToggleSelect = {
                        selectedIds = if (m.clientId in selectedIds)
                            selectedIds - m.clientId else selectedIds + m.clientId
                    },
                    onLongPress = { selected = m },
                    onOpenPhoto = { name ->
                        viewerIndex = photos.indexOfFirst { it.clientId == m.clientId && it.name == name }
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
            onSend = { text -> repo.sendText(ticket.id, text) },
            onAttach = { files, kind, text -> repo.sendAttachments(ticket.id, files, kind = kind, text = text) },
            onPhotos = { pendingPhotos = it },
            onTyping = { repo.sendTyping(ticket.id) },
            cacheDir = repo.cacheDir(),
        )
    }

    // Menu for the long-pressed message. Copy and delete both clear selected, and delete hands the
    // message to the confirmation dialog.
    selected?.let { ctxMsg ->
        MessageMenu(
            message = ctxMsg,
            mine = ctxMsg.sender == mySender,
            onDismiss = { selected = null },
            onCopy = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("message", ctxMsg.text))
                selected = null
            },
            onDelete = {
                confirmDelete = ctxMsg
                selected = null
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
            mine = mineLive,
            subtitle = if (operator) "Исчезнет и у пользователя" else "Исчезнет и у оператора",
            onDismiss = { confirmDelete = null },
            onMineOnly = {
                repo.deleteMessageForMe(del)
                confirmDelete = null
            },
            onBoth = {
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
