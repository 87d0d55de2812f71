/*
 * The helpdesk's data layer as the screens use it: state flows of tickets, messages, operator
 * presence, peer typing, errors and key state, and the operations behind them. Tickets and
 * messages are mirrored in SupportStore; outgoing messages go through its outbox, are encrypted
 * with SupportCrypto (the chat key is recovered from the server's key bundle or made and
 * registered) and sent through SupportApi, attachments as framed-sealed blobs. The plain text of a
 * message is a JSON payload {"text", "files": [{name, mime, w, h, dur, wave}]} whose files follow
 * the order of its blobs. A poll loop keeps tickets fresh and posts reply notifications on the
 * "vm_helpdesk" channel for tickets that are not open. Non-suspend members are called from plain
 * callbacks, so the repository owns its scope; all work runs on the IO dispatcher.
 */
package com.tordato.helpdesk.support

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SupportRepository(
    context: Context,
    private val api: SupportApi,
    private val store: SupportStore,
    val profiles: Profiles,
    private val androidId: String,
    private val identity: SupportCrypto.DeviceIdentity,
) {
    private val app = context.applicationContext
    private val operator = api.isOperator
    private val mySender = if (operator) Sender.OPERATOR else Sender.USER
    /** The android_id sent where the API takes it only from a client. */
    private val asClient: String? = androidId.takeUnless { operator }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** "operator" in operator mode, otherwise the device's androidId: the own profile key. */
    val myWho: String = if (operator) OPERATOR_WHO else androidId

    private val _tickets = MutableStateFlow<List<Ticket>>(emptyList())
    val tickets: StateFlow<List<Ticket>> = _tickets.asStateFlow()
    private val _messages = MutableStateFlow<Map<Long, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<Long, List<Message>>> = _messages.asStateFlow()
    private val _presence = MutableStateFlow(Presence(false, 0))
    val presence: StateFlow<Presence> = _presence.asStateFlow()
    private val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()
    private val _keyLost = MutableStateFlow(false)
    val keyLost: StateFlow<Boolean> = _keyLost.asStateFlow()
    private val _weakKey = MutableStateFlow(false)
    val weakKey: StateFlow<Boolean> = _weakKey.asStateFlow()

    private val keyLock = Mutex()
    private val queueLock = Mutex()
    private val sendLock = Mutex()
    private val ticketLock = Mutex()
    @Volatile private var secretKey: ByteArray? = null
    @Volatile private var operatorKey: ByteArray? = null
    private val userKeys = HashMap<String, ByteArray>()

    @Volatile private var openTicket: Long? = null
    private var typingWatch: Job? = null
    @Volatile private var typingSentAt = 0L
    private val notified = HashMap<Long, Int>()

    fun cacheDir(): File = File(app.cacheDir, "support").apply { mkdirs() }

    // ── keys ─────────────────────────────────────────────────────────────────

    /**
     * The own chat private key: recovered from the server's bundle with the device KEK, or made
     * and registered (published, for the operator) when there is none. A bundle that the KEK no
     * longer opens sets keyLost and is replaced by a new key. Null while the server is unreachable;
     * the next caller tries again.
     */
    internal suspend fun chatKey(): ByteArray? = keyLock.withLock {
        secretKey ?: attempt { loadKey() }?.also { secretKey = it }
    }

    private suspend fun loadKey(): ByteArray {
        val kek = SupportCrypto.deriveKek(identity)
        _weakKey.value = identity.weak
        val bundle = if (operator) api.operatorKeyBundle() else api.keyBundle(androidId)
        if (!operator) bundle.operatorPk?.let { operatorKey = it }
        if (bundle.found) {
            SupportCrypto.unwrapPrivateKey(kek, bundle.wrapped)?.let { return it }
            _keyLost.value = true
        }
        val pair = SupportCrypto.generateKeyPair()
        val wrapped = SupportCrypto.wrapPrivateKey(kek, pair.privateKey)
        if (operator) api.publishOperatorKey(pair.publicKey, wrapped, SupportCrypto.kekId(kek))
        else api.registerKey(androidId, pair.publicKey, wrapped, SupportCrypto.kekId(kek), identity.weak)
        return pair.privateKey
    }

    /** The peer's public key: the operator's for a client, the ticket user's for the operator. */
    private suspend fun peerKey(ticketId: Long): ByteArray? {
        if (!operator) {
            return operatorKey ?: attempt { api.operatorPublicKey() }?.also { operatorKey = it }
        }
        val user = store.ticket(ticketId)?.androidId ?: return null
        synchronized(userKeys) { userKeys[user] }?.let { return it }
        val key = attempt { api.keyBundle(user) }?.chatPk ?: return null
        synchronized(userKeys) { userKeys[user] = key }
        return key
    }

    private suspend fun root(ticketId: Long): ByteArray? {
        val own = chatKey() ?: return null
        val peer = peerKey(ticketId) ?: return null
        return SupportCrypto.rootSecret(own, peer)
    }

    // ── tickets ──────────────────────────────────────────────────────────────

    suspend fun refreshTickets() = ticketLock.withLock {
        withContext(Dispatchers.IO) {
            attempt { api.tickets(asClient) }?.let { list ->
                store.replaceTickets(list.tickets)
                _presence.value = list.presence
                val ids = list.tickets.map { it.who } + OPERATOR_WHO + myWho
                profiles.refresh(ids.filter { it.isNotEmpty() }.distinct())
            }
            _tickets.value = store.tickets()
        }
    }

    /** A created ticket is stored at once, so it is in [tickets] before its chat opens. */
    suspend fun createTicket(subject: String, priority: TicketPriority, category: TicketCategory?): Ticket? =
        withContext(Dispatchers.IO) {
            try {
                // A refresh in flight ends first: a list fetched before the create would delete its ticket.
                val ticket = ticketLock.withLock { api.createTicket(androidId, subject, priority, category) }
                store.upsertTickets(listOf(ticket))
                _tickets.value = store.tickets()
                ticket
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastError.value = if (e is SupportApi.HttpError) e.detail else "нет связи с сервером"
                null
            }
        }

    fun clearError() {
        _lastError.value = null
    }

    /** Hides the ticket on this device only. */
    fun hideTicket(id: Long) {
        scope.launch {
            store.hide(SupportStore.HIDDEN_TICKET, id.toString())
            _tickets.value = store.tickets()
        }
    }

    /** Deletes the ticket on the server, then reloads the list without it. */
    suspend fun deleteTicket(id: Long) {
        withContext(Dispatchers.IO) {
            attempt { api.deleteTicket(id, asClient) } ?: return@withContext
            refreshTickets()
        }
    }

    /** Operator: sets the ticket's status on the server, then in the list (the chat header's row). */
    fun setStatus(id: Long, status: TicketStatus) {
        scope.launch { attempt { api.setStatus(id, status) }?.let(::relist) }
    }

    /** Operator: sets the ticket's priority and category on the server, then in the list. */
    fun updateMeta(id: Long, priority: TicketPriority, category: TicketCategory) {
        scope.launch { attempt { api.updateMeta(id, priority, category) }?.let(::relist) }
    }

    private fun relist(ticket: Ticket) {
        store.upsertTickets(listOf(ticket))
        _tickets.value = store.tickets()
    }

    // ── messages ─────────────────────────────────────────────────────────────

    private fun publish(ticketId: Long) {
        val list = store.messages(ticketId)
        _messages.update { it + (ticketId to list) }
    }

    /** Loads the ticket's history after the stored revision, then sends what waits in the outbox. */
    suspend fun sync(id: Long) {
        withContext(Dispatchers.IO) {
            publish(id)
            attempt {
                var revision = store.meta("rev:$id", "0").toLongOrNull() ?: 0L
                do {
                    val page = api.messages(id, store.maxMessageId(id), revision, asClient)
                    page.messages.forEach { absorb(it) }
                    page.nextRevision?.let { revision = it; store.setMeta("rev:$id", it.toString()) }
                } while (page.hasMore && page.messages.isNotEmpty())
            }
            publish(id)
            flushOutbox()
        }
    }

    private suspend fun absorb(raw: SupportApi.RawMessage) {
        val cached = store.cachedMessage(raw.clientId)
        val delivery = if (raw.readAt > 0) Delivery.READ else Delivery.SENT
        val blobs = raw.blobs
        if (raw.deleted) {
            store.upsertMessage(
                Message(raw.id, raw.clientId, raw.ticketId, raw.seq, raw.sender, raw.kind, "",
                    emptyList(), raw.sentAt, delivery, deleted = true),
            )
            return
        }
        if (cached != null && !cached.undecryptable) {
            // Known text: only the server's id, time, delivery and blob ids are taken over; local
            // copies of attachments stay attached.
            val attachments = cached.attachments.mapIndexed { i, a ->
                blobs.getOrNull(i)?.let { a.copy(blobId = it.optString("id"), size = it.optLong("size", a.size)) } ?: a
            }
            store.upsertMessage(cached.copy(id = raw.id, sentAt = raw.sentAt, delivery = delivery, attachments = attachments))
            return
        }
        val plain = root(raw.ticketId)?.let { SupportCrypto.decrypt(it, raw.ticketId, raw.sender.code, raw.seq, raw.cipher) }
        val payload = plain?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
        val files = payload?.optJSONArray("files")
        val attachments = blobs.mapIndexed { i, b ->
            val f = files?.optJSONObject(i) ?: JSONObject()
            Attachment(
                blobId = b.optString("id"), size = b.optLong("size"), kind = b.optString("kind", "original"),
                name = f.optString("name"), mime = f.optString("mime"), width = f.optInt("w"), height = f.optInt("h"),
                durationMs = f.optLong("dur"),
                waveform = f.optJSONArray("wave")?.let { w -> (0 until w.length()).map(w::optInt) }.orEmpty(),
            )
        }
        store.upsertMessage(
            Message(raw.id, raw.clientId, raw.ticketId, raw.seq, raw.sender, raw.kind,
                payload?.optString("text").orEmpty(), attachments, raw.sentAt, delivery,
                undecryptable = payload == null),
        )
    }

    /** Sends read receipts for the peer's messages shown in the chat. */
    suspend fun markRead(id: Long) {
        withContext(Dispatchers.IO) {
            val unread = store.messages(id).filter {
                it.sender != mySender && it.id > 0 && it.delivery != Delivery.READ && !it.deleted
            }
            if (unread.isEmpty()) return@withContext
            attempt { api.receipts(id, "read", unread.map { it.id }, asClient) } ?: return@withContext
            unread.forEach { store.setDelivery(it.clientId, Delivery.READ) }
            publish(id)
            refreshTickets()
            notifyReplies()
        }
    }

    fun setOpenTicket(id: Long?) {
        openTicket = id
        typingWatch?.cancel()
        _peerTyping.value = false
        if (id == null) return
        cancelNotification(id)
        typingWatch = scope.launch {
            while (isActive) {
                attempt { api.peerTyping(id, asClient) }?.let { _peerTyping.value = it }
                delay(TYPING_POLL_MS)
            }
        }
    }

    /** Tells the peer that this side is typing, at most once per TYPING_SEND_MS. */
    fun sendTyping(id: Long) {
        val now = System.currentTimeMillis()
        if (now - typingSentAt < TYPING_SEND_MS) return
        typingSentAt = now
        scope.launch { attempt { api.typing(id, asClient) } }
    }

    fun sendText(id: Long, text: String) {
        scope.launch {
            enqueue(id, MessageKind.TEXT, text, emptyList())
            flushOutbox()
        }
    }

    fun sendAttachments(id: Long, files: List<OutFile>, kind: MessageKind, text: String?) {
        scope.launch {
            enqueue(id, kind, text.orEmpty(), files)
            flushOutbox()
        }
    }

    /** One PHOTO message; unless [original], each photo is sent as a compressed preview. */
    suspend fun sendPhotos(id: Long, files: List<File>, caption: String, original: Boolean) {
        withContext(Dispatchers.IO) {
            val outs = files.map { f ->
                if (original) OutFile(f.absolutePath, "original") else OutFile(compress(f).absolutePath, "preview")
            }
            enqueue(id, MessageKind.PHOTO, caption, outs)
            flushOutbox()
        }
    }

    /** Puts a FAILED or WAITING message back in line and sends it again. */
    fun retry(clientId: String) {
        scope.launch {
            store.resetAttempts(clientId)
            store.setDelivery(clientId, Delivery.PENDING)
            store.cachedMessage(clientId)?.let { publish(it.ticketId) }
            flushOutbox()
        }
    }

    /** Hides the message on this device; an own message not yet sent is not sent any more. */
    fun deleteMessageForMe(message: Message) {
        scope.launch {
            store.hide(SupportStore.HIDDEN_MESSAGE, message.clientId)
            if (message.id == 0L) {
                store.cancelOutgoing(message.clientId)
                store.dequeue(message.clientId)
            }
            publish(message.ticketId)
        }
    }

    /** Deletes an own message on both sides; one not yet sent is only withdrawn. */
    suspend fun deleteMessageForAll(message: Message) {
        withContext(Dispatchers.IO) {
            if (message.id == 0L) {
                store.cancelOutgoing(message.clientId)
                store.dequeue(message.clientId)
            } else {
                attempt { api.deleteMessage(message.id, asClient) } ?: return@withContext
            }
            val current = store.cachedMessage(message.clientId) ?: message
            store.upsertMessage(current.copy(text = "", attachments = emptyList(), deleted = true))
            publish(message.ticketId)
        }
    }

    /**
     * The attachment's local file: its recorded copy, or the blob downloaded and opened with the
     * message key. onProgress gets the bytes received and the blob's size. Null on failure.
     */
    suspend fun fetchAttachment(
        message: Message,
        attachment: Attachment,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File? = withContext(Dispatchers.IO) {
        attachment.localPath?.let(::File)?.takeIf { it.isFile }?.let { return@withContext it }
        if (attachment.blobId.isEmpty()) return@withContext null
        val root = root(message.ticketId) ?: return@withContext null
        val dir = File(cacheDir(), "files/${attachment.blobId.filter { it.isLetterOrDigit() || it == '-' }}").apply { mkdirs() }
        val sealed = File(dir, "blob.part")
        val out = File(dir, File(attachment.name).name.ifEmpty { "file" })
        try {
            api.downloadBlob(attachment.blobId, sealed) { onProgress(it, attachment.size) }
            sealed.inputStream().use { input ->
                out.outputStream().use { SupportCrypto.openStream(root, message.ticketId, message.sender.code, message.seq, input, it) }
            }
            store.attachLocalPath(message.clientId, attachment.blobId, out.path)
            publish(message.ticketId)
            out
        } catch (e: CancellationException) {
            out.delete(); throw e
        } catch (e: Exception) {
            out.delete(); null
        } finally {
            sealed.delete()
        }
    }

    // ── outbox ───────────────────────────────────────────────────────────────

    private suspend fun enqueue(ticketId: Long, kind: MessageKind, text: String, files: List<OutFile>) {
        queueLock.withLock {
            val clientId = UUID.randomUUID().toString()
            val seq = store.nextSeq(ticketId, mySender)
            store.upsertMessage(
                Message(0, clientId, ticketId, seq, mySender, kind, text, files.map(::describe),
                    System.currentTimeMillis() / 1000, Delivery.PENDING),
            )
            store.enqueue(clientId, ticketId, seq, kind, text, files, System.currentTimeMillis())
            publish(ticketId)
        }
    }

    /** Sends the queued messages in order; cancelled ones are dropped, spent ones wait for retry. */
    private suspend fun flushOutbox() {
        sendLock.withLock {
            for (out in store.pending()) {
                if (store.outgoingCancelled(out.clientId)) { store.dequeue(out.clientId); continue }
                if (out.attempts >= MAX_ATTEMPTS) continue
                deliver(out)
                publish(out.ticketId)
            }
        }
    }

    private suspend fun deliver(out: SupportStore.Outgoing) {
        if (store.outgoingSubmitted(out.clientId)) { store.dequeue(out.clientId); return }
        val root = root(out.ticketId)
        if (root == null) {
            // No key yet on one side (or no connection to fetch it): the message waits.
            store.setDelivery(out.clientId, Delivery.WAITING)
            return
        }
        try {
            val attachments = out.localFiles.map { upload(out, it, root) }
            val payload = JSONObject().put("text", out.text).put("files", JSONArray().apply {
                attachments.forEach { a ->
                    put(JSONObject().put("name", a.name).put("mime", a.mime).put("w", a.width).put("h", a.height)
                        .put("dur", a.durationMs).put("wave", JSONArray(a.waveform)))
                }
            })
            val cipher = SupportCrypto.encrypt(root, out.ticketId, mySender.code, out.seq,
                payload.toString().toByteArray(Charsets.UTF_8))
            val sent = api.send(androidId, out.ticketId, out.clientId, out.seq, out.kind, cipher, attachments)
            store.markSubmitted(out.clientId)
            store.dequeue(out.clientId)
            store.upsertMessage(
                Message(sent.id, out.clientId, out.ticketId, out.seq, mySender, out.kind, out.text, attachments,
                    sent.sentAt, if (sent.readAt > 0) Delivery.READ else Delivery.SENT),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            store.bumpAttempts(out.clientId)
            store.setDelivery(out.clientId, Delivery.FAILED)
        }
    }

    /** Seals one file with the message key and uploads it; a blob id made earlier is reused. */
    private suspend fun upload(out: SupportStore.Outgoing, file: OutFile, root: ByteArray): Attachment {
        val source = File(file.path)
        val sealed = File(cacheDir(), "${out.clientId}.${source.name}.sealed")
        try {
            source.inputStream().use { input ->
                sealed.outputStream().use { SupportCrypto.sealStream(root, out.ticketId, mySender.code, out.seq, input, it) }
            }
            val blobId = out.blobIds[file.path]
                ?: api.createBlob(androidId, out.ticketId, sealed.length(), file.kind)
                    .also { store.rememberBlob(out.clientId, file.path, it) }
            if (api.uploadBlob(blobId, sealed) != sealed.length()) throw IOException("blob $blobId incomplete")
            return describe(file).copy(blobId = blobId, size = sealed.length())
        } finally {
            sealed.delete()
        }
    }

    /** What the chat shows of a local file before and after it is sent. */
    private fun describe(file: OutFile): Attachment {
        val f = File(file.path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeFile(f.path, bounds) }
        return Attachment(
            blobId = "", size = f.length(), kind = file.kind, name = f.name,
            mime = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream",
            width = bounds.outWidth.coerceAtLeast(0), height = bounds.outHeight.coerceAtLeast(0),
            durationMs = file.durationMs, waveform = file.waveform, localPath = f.path,
        )
    }

    /** A JPEG copy whose longer side is at most PREVIEW_SIDE; the file itself if it can't be read. */
    private fun compress(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PREVIEW_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return file
        val out = File(cacheDir(), "photo-${UUID.randomUUID()}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bitmap.recycle()
        return out
    }

    // ── profiles ─────────────────────────────────────────────────────────────

    suspend fun saveMyProfile(nick: String, avatarJpeg: ByteArray?): Boolean =
        profiles.saveMine(myWho, androidId, nick, avatarJpeg)

    /**
     * Operator moderation: an empty nickname clears the nick, locked sets the lock. The API has no
     * ban or mute, so a call asking only for those does nothing and returns false.
     */
    suspend fun moderateProfile(
        androidId: String,
        nickname: String? = null,
        locked: Boolean? = null,
        banned: Boolean? = null,
        muted: Boolean? = null,
    ): Boolean {
        if (nickname == null && locked == null) return false
        return profiles.moderate(androidId, clearNick = nickname?.isEmpty() == true,
            nick = nickname?.takeIf { it.isNotEmpty() }, lock = locked)
    }

    // ── poll and reply notifications ─────────────────────────────────────────

    /** Starts the key set-up and the poll loop (SupportHub.prepare). */
    internal fun start() {
        scope.launch {
            _tickets.value = store.tickets()
            chatKey()
            var cursor = 0L
            var presenceAt = 0L
            while (isActive) {
                if (System.currentTimeMillis() - presenceAt > PRESENCE_MS) {
                    attempt { api.presence() }?.let { presenceAt = System.currentTimeMillis() }
                }
                val poll = attempt { api.poll(cursor, asClient) }
                if (poll == null) { delay(RETRY_MS); continue }
                _presence.value = poll.presence
                if (poll.cursor == cursor) { delay(1_000); continue }
                cursor = poll.cursor
                refreshTickets()
                openTicket?.let { sync(it); markRead(it) }
                notifyReplies()
            }
        }
    }

    internal fun close() {
        scope.cancel()
    }

    /** One notification per ticket with unread replies, except the open one; cleared once read. */
    private fun notifyReplies() {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        synchronized(notified) {
            val shown = _tickets.value
            (notified.keys - shown.map { it.id }.toSet()).forEach { cancelNotification(it) }
            for (t in shown) {
                val unread = if (operator) t.unreadOperator else t.unreadUser
                if (unread == 0 || t.id == openTicket) { cancelNotification(t.id); continue }
                if (notified[t.id] == unread) continue
                notified[t.id] = unread
                val peer = profiles.get(if (operator) t.who else OPERATOR_WHO)
                val open = PendingIntent.getActivity(app, t.id.toInt(),
                    Intent().setClassName(app, SUPPORT_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val notification = Notification.Builder(app, SupportHub.CHANNEL)
                    .setSmallIcon(app.applicationInfo.icon)
                    .setContentTitle(peer?.nick?.takeIf { it.isNotBlank() } ?: if (operator) "Новое сообщение" else "Ответ поддержки")
                    .setContentText("${t.subject.ifEmpty { "Без темы" }} · новых: $unread")
                    .setLargeIcon(peer?.circleBitmap())
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
                nm.notify(NOTIFICATION_TAG, t.id.toInt(), notification)
            }
        }
    }

    private fun cancelNotification(ticketId: Long) {
        synchronized(notified) { notified.remove(ticketId) }
        app.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_TAG, ticketId.toInt())
    }

    /** Runs a server call; null when it fails (cancellation still propagates). */
    private inline fun <T> attempt(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    companion object {
        const val OPERATOR_WHO = "operator"
        const val NOTIFICATION_TAG = "helpdesk_reply"
        private const val SUPPORT_ACTIVITY = "com.tordato.helpdesk.support.SupportActivity"
        private const val MAX_ATTEMPTS = 3
        private const val PREVIEW_SIDE = 1600
        private const val TYPING_POLL_MS = 3_000L
        private const val TYPING_SEND_MS = 3_000L
        private const val PRESENCE_MS = 30_000L
        private const val RETRY_MS = 5_000L
    }
}
