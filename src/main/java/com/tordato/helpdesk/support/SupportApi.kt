package com.tordato.helpdesk.support

import android.os.Build
import android.util.Base64
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент к бэкенду поддержки. Без сторонних библиотек (HttpURLConnection).
 *
 * Бэкенд отдаёт DTO в снейк-кейсе и вместе со списками присылает [presence][Presence] оператора;
 * разбор строк сделан здесь, с явными полями.
 */
class SupportApi(
    private val token: String,
    /** Токен оператора (заголовок X-Helpdesk-Operator); если null — работает как клиент. */
    private val operatorToken: String? = null,
    private val base: String = DEFAULT_BASE,
    private val appVersion: String = "",
) {
    /**
     * True only for a non-empty operator token, while open() adds the operator header for any
     * non-null token, so an empty string is sent as a header yet reported here as a client.
     */
    val isOperator: Boolean get() = !operatorToken.isNullOrEmpty()

    companion object {
        // Every endpoint path starts with "/" and open() joins it to this base by plain
        // concatenation, so a base ending in a slash would produce a doubled slash.
        const val DEFAULT_BASE = "https://api.example/v1/helpdesk"
        // Used as the connect timeout for every request, and as the read timeout unless a caller
        // passes another one.
        private const val TIMEOUT_MS = 20_000
        // read-таймаут для long-poll
        private const val POLL_TIMEOUT_MS = 40_000
        // 512 KiB, or 524,288 bytes: the size of each upload PUT and of the download read buffer.
        // A 1,300,000-byte file uploads as 524,288 + 524,288 + 251,424.
        private const val CHUNK = 512 * 1024
    }

    // ── ключи / регистрация устройства ──────────────────────────────────────

    suspend fun registerKey(
        androidId: String, chatPk: ByteArray, wrapped: String,
        kekId: String, weak: Boolean,
    ) {
        // Sends the device description from android.os.Build together with the base64 chat public
        // key and the already-wrapped secret key. The response body is ignored; a non-2xx status
        // still throws HttpError through checked().
        post("/register", JSONObject().apply {
            put("android_id", androidId)
            put("app_version", appVersion)
            put("device_model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("android_version", Build.VERSION.RELEASE)
            put("chat_pk", SupportCrypto.b64(chatPk))
            put("sk_wrapped", wrapped)
            put("kek_id", kekId)
            put("weak_kek", weak)
        })
    }

    /**
     * Shared by the client lookup and the operator lookup. The byte-array fields are null when the
     * server leaves the key out or sends an empty string.
     */
    data class KeyBundle(
        val found: Boolean,
        val wrapped: String,
        val kekId: String,
        val chatPk: ByteArray?,
        val operatorPk: ByteArray?,
    )

    suspend fun keyBundle(androidId: String): KeyBundle {
        /**
         * Missing string fields become "" through optString, so callers should rely on found
         * rather than on wrapped being non-empty.
         */
        val j = get("/keybundle", mapOf("android_id" to androidId))
        return KeyBundle(
            found = j.optBoolean("found"),
            wrapped = j.optString("sk_wrapped"),
            kekId = j.optString("kek_id"),
            chatPk = j.optString("chat_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64),
            operatorPk = j.optString("operator_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64),
        )
    }

    /** Публичный ключ оператора, если он опубликован. */
    suspend fun operatorPublicKey(): ByteArray? =
        get("/operator-key").optString("operator_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64)

    /** Ключевой набор оператора; found — есть ли обёрнутый секретный ключ. См. keyBundle. */
    suspend fun operatorKeyBundle(): KeyBundle {
        // Unlike keyBundle, there is no found flag here: found is derived from a non-empty
        // sk_wrapped. The operator key fills both chatPk and operatorPk, so code written for the
        // KeyBundle shape can read either field.
        val j = get("/operator-key")
        val operatorPk = j.optString("operator_pk").takeIf { it.isNotEmpty() }?.let(SupportCrypto::unb64)
        return KeyBundle(
            found = j.optString("sk_wrapped").isNotEmpty(),
            wrapped = j.optString("sk_wrapped"),
            kekId = j.optString("kek_id"),
            chatPk = operatorPk,
            operatorPk = operatorPk,
        )
    }

    suspend fun publishOperatorKey(
        pk: ByteArray,
        wrapped: String,
        kekId: String,
    ) {
        // Posts the same three fields that operatorKeyBundle reads back from the same path.
        post("/operator-key", JSONObject().apply {
            put("operator_pk", SupportCrypto.b64(pk))
            put("sk_wrapped", wrapped)
            put("kek_id", kekId)
        })
    }

    // ── тикеты ───────────────────────────────────────────────────────────────

    /** Ответ /tickets: список тикетов и присутствие оператора. */
    data class TicketList(val tickets: List<Ticket>, val presence: Presence)

    suspend fun tickets(androidId: String? = null, status: String? = null): TicketList {
        /**
         * Only non-null filters become parameters, so tickets() with no arguments requests
         * "/tickets" with no query string at all.
         */
        val params = buildMap {
            androidId?.let { put("android_id", it) }
            status?.let { put("status", it) }
        }
        val j = get("/tickets", params)
        /**
         * An absent "tickets" array gives an empty list, and array elements that are not objects
         * are skipped by the map helper.
         */
        return TicketList(j.optJSONArray("tickets").map { it.ticket() }, parsePresence(j))
    }

    /**
     * Null both when the server reports found=false and when the "device" object is missing.
     */
    suspend fun deviceCard(androidId: String): JSONObject? =
        get("/device/$androidId").takeIf { it.optBoolean("found") }?.optJSONObject("device")

    /**
     * Device entries are returned as raw JSON objects without parsing.
     */
    suspend fun searchDevices(query: String): List<JSONObject> =
        get("/operator/devices/search", mapOf("q" to query)).optJSONArray("devices").map { it }

    /** Оператор открывает тикет для выбранного устройства. */
    suspend fun createOperatorTicket(
        androidId: String,
        subject: String?,
        priority: TicketPriority = TicketPriority.MEDIUM,
        category: TicketCategory? = null,
    ): Ticket {
        val j = post("/operator/tickets", JSONObject().apply {
            put("android_id", androidId)
            put("subject", subject)
            put("priority", priority.code)
            // A null category is sent as an empty string rather than being omitted.
            put("category", category?.code ?: "")
        })
        // getJSONObject throws JSONException, not HttpError, if a 2xx response lacks "ticket".
        return j.getJSONObject("ticket").ticket()
    }

    suspend fun createTicket(
        androidId: String, subject: String?,
        priority: TicketPriority = TicketPriority.MEDIUM,
        category: TicketCategory? = null,
    ): Ticket {
        // Same body as createOperatorTicket, but sent to the client endpoint.
        val j = post("/tickets", JSONObject().apply {
            put("android_id", androidId)
            put("subject", subject)
            put("priority", priority.code)
            put("category", category?.code ?: "")
        })
        return j.getJSONObject("ticket").ticket()
    }

    suspend fun setStatus(ticketId: Long, status: TicketStatus): Ticket {
        // The server echoes the updated ticket, which is parsed and returned.
        val j = post("/tickets/$ticketId/status", JSONObject().apply { put("status", status.code) })
        return j.getJSONObject("ticket").ticket()
    }

    /** Смена приоритета и категории тикета. */
    suspend fun updateMeta(ticketId: Long, priority: TicketPriority, category: TicketCategory): Ticket {
        val j = post("/tickets/$ticketId/meta", JSONObject().apply {
            put("priority", priority.code); put("category", category.code)
        })
        return j.getJSONObject("ticket").ticket()
    }

    // ── сообщения / history ──────────────────────────────────────────────────

    suspend fun send(
        androidId: String,
        ticketId: Long,
        clientId: String,
        seq: Long,
        kind: MessageKind,
        cipher: String,
        blobs: List<Attachment>,
    ): RawMessage {
        // Attachments are referenced only by blob id, size and kind, where the id comes from
        // createBlob. The bytes travel separately through uploadBlob, and the message text travels
        // as the already-encrypted cipher string.
        val j = post("/messages", JSONObject().apply {
            put("android_id", androidId)
            put("ticket_id", ticketId)
            put("client_id", clientId)
            put("seq", seq)
            put("kind", kind.code)
            put("cipher", cipher)
            put("blobs", JSONArray().apply {
                blobs.forEach { put(JSONObject().apply {
                    put("id", it.blobId); put("size", it.size); put("kind", it.kind)
                }) }
            })
        })
        return j.getJSONObject("message").message()
    }

    /**
     * nextRevision is null when the server sends no cursor. hasMore tells the caller whether to
     * request another page.
     */
    data class MessagePage(val messages: List<RawMessage>, val nextRevision: Long?, val hasMore: Boolean)

    suspend fun messages(ticketId: Long, afterId: Long, afterRevision: Long, androidId: String?): MessagePage {
        /**
         * Paging uses both a revision cursor and a message-id cursor. buildMap keeps insertion
         * order, so the query reads ticket, after_revision, after_id and then android_id.
         */
        val j = get("/messages", buildMap {
            put("ticket", ticketId.toString())
            put("after_revision", afterRevision.toString())
            put("after_id", afterId.toString())
            androidId?.let { put("android_id", it) }
        })
        /**
         * getJSONArray throws JSONException if "messages" is absent, unlike the optional arrays
         * used elsewhere.
         */
        val arr = j.getJSONArray("messages")
        val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.message() }
        /**
         * When has_more is missing, a full page is taken to mean more remain. With 200 messages
         * hasMore is true; with 137 it is false.
         */
        return MessagePage(
            messages = list,
            nextRevision = if (j.has("next_revision")) j.getLong("next_revision") else null,
            hasMore = j.optBoolean("has_more", list.size == 200),
        )
    }

    suspend fun deleteMessage(messageId: Long, androidId: String? = null) {
        // With no androidId the body is an empty JSON object.
        post("/messages/$messageId/delete", JSONObject().apply {
            androidId?.let { put("android_id", it) }
        })
    }

    suspend fun deleteTicket(ticketId: Long, androidId: String? = null) {
        post("/tickets/$ticketId/delete", JSONObject().apply {
            androidId?.let { put("android_id", it) }
        })
    }

    // ── receipts ─────────────────────────────────────────────────────────────

    suspend fun receipts(ticketId: Long, kind: String, ids: List<Long>, androidId: String? = null) {
        // kind is passed through as a free string. ids are serialized as a JSON array of numbers.
        post("/receipts", JSONObject().apply {
            put("ticket_id", ticketId)
            put("kind", kind)
            androidId?.let { put("android_id", it) }
            put("ids", JSONArray().apply { ids.forEach { put(it) } })
        })
    }

    // ── blobs ────────────────────────────────────────────────────────────────

    suspend fun createBlob(androidId: String, ticketId: Long, size: Long, kind: String): String {
        val j = post("/blobs", JSONObject().apply {
            put("android_id", androidId)
            put("ticket_id", ticketId)
            put("size", size)
            put("kind", kind)
        })
        // getString throws JSONException if the 2xx response has no blob_id.
        return j.getString("blob_id")
    }

    /** Кусками по CHUNK байт с заголовком X-Helpdesk-Offset. */
    suspend fun uploadBlob(blobId: String, file: File, onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> }): Long =
        withContext(Dispatchers.IO) {
            // Each chunk is sent as its own PUT request, tagged with the byte offset it starts at.
            val total = file.length()
            var offset = 0L
            file.inputStream().use { input ->
                val buf = ByteArray(CHUNK)
                // The loop ends when the offset reaches the file length or when the stream returns
                // no bytes.
                while (offset < total) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    // A full read reuses the buffer as is. A short read is copied, so the fixed
                    // Content-Length matches the bytes actually written.
                    val chunk = if (n == buf.size) buf else buf.copyOf(n)
                    val conn = open("/blobs/$blobId/data", "PUT").apply {
                        doOutput = true
                        setRequestProperty("X-Helpdesk-Offset", offset.toString())
                        // Fixed-length streaming must be set before outputStream is opened. It
                        // also keeps the body from being buffered in full.
                        setFixedLengthStreamingMode(chunk.size)
                    }
                    conn.outputStream.use { it.write(chunk) }
                    val resp = conn.checked()
                    // The server's "received" count replaces the local count, and the file is read
                    // on from there. Without it, the offset advances by the chunk size: 0, then
                    // 524,288, then 1,048,576, ending at 1,300,000 for that file.
                    offset = resp.optLong("received", offset + chunk.size)
                    input.channel.position(offset)
                    onProgress(offset, total)
                }
            }
            // The returned value is the last offset reached, which the caller can compare with
            // file.length().
            offset
        }

    suspend fun downloadBlob(blobId: String, into: File, onProgress: (Long) -> Unit = {}) =
        withContext(Dispatchers.IO) {
            // The status is checked before any read. An error is built from the error stream's
            // detail without touching the body.
            val conn = open("/blobs/$blobId", "GET")
            if (conn.responseCode !in 200..299) throw httpError(conn)
            // Creates missing parent directories so that opening the output file does not fail.
            into.parentFile?.mkdirs()
            conn.inputStream.use { input ->
                into.outputStream().use { out ->
                    val buf = ByteArray(CHUNK)
                    var total = 0L; var n: Int
                    // onProgress receives the cumulative byte count only, since no total length is
                    // read from the response.
                    while (input.read(buf).also { n = it } > 0) { out.write(buf, 0, n); total += n; onProgress(total) }
                }
            }
        }

    // ── профили ──────────────────────────────────────────────────────────────

    data class RemoteProfile(
        val nick: String,
        val version: Int,
        val hasAvatar: Boolean,
        val locked: Boolean = false,
        val hash: String = "",
    )

    /** Пачка ников/версий аватаров для участников чата. */
    suspend fun profiles(ids: List<String>): Map<String, RemoteProfile> {
        /**
         * An empty list returns at once with no request.
         */
        if (ids.isEmpty()) return emptyMap()
        /**
         * Ids are de-duplicated and comma-joined, and get() URL-encodes the whole value:
         * ["a","b","a"] is sent as ids=a%2Cb.
         */
        val j = get("/profile/batch", mapOf("ids" to ids.distinct().joinToString(",")))
            .optJSONObject("profiles") ?: return emptyMap()
        /**
         * The map is keyed by whatever ids the server returns, which may be fewer than were
         * requested.
         */
        return j.keys().asSequence().associateWith { id ->
            j.getJSONObject(id).let { o ->
                RemoteProfile(
                    nick = o.optString("nick"),
                    version = o.optInt("v"),
                    hasAvatar = o.optBoolean("has_avatar"),
                    locked = o.optBoolean("locked"),
                    hash = o.optString("h"),
                )
            }
        }
    }

    /** Сохранение профиля. [avatarJpeg]: пустой массив = снять, null = не менять. */
    suspend fun saveProfile(
        androidId: String?,
        nick: String?,
        avatarJpeg: ByteArray?,
    ): RemoteProfile {
        val j = post("/profile", JSONObject().apply {
            androidId?.let { put("android_id", it) }
            nick?.let { put("nick", it) }
            // The avatar has three states: null leaves out the key, an empty array sends "", and
            // otherwise NO_WRAP base64 is sent as one unbroken line.
            avatarJpeg?.let { put("avatar_b64", if (it.isEmpty()) "" else Base64.encodeToString(it, Base64.NO_WRAP)) }
        })
        // locked and hash are not read here and keep their defaults.
        return RemoteProfile(j.optString("nick"), j.optInt("v"), j.optBoolean("has_avatar"))
    }

    suspend fun moderateProfile(
        androidId: String,
        clearAvatar: Boolean = false,
        clearNick: Boolean = false,
        nick: String? = null,
        lock: Boolean? = null,
    ): RemoteProfile {
        val j = post("/profile/moderate", JSONObject().apply {
            put("android_id", androidId)
            // Flags are sent only when true, and nick and lock only when non-null. Otherwise the
            // keys are absent from the body.
            if (clearAvatar) put("clear_avatar", true)
            if (clearNick) put("clear_nick", true)
            nick?.let { put("nick", it) }
            lock?.let { put("lock", it) }
        })
        return RemoteProfile(
            j.optString("nick"), j.optInt("v"), j.optBoolean("has_avatar"),
            j.optBoolean("locked"), j.optString("h"),
        )
    }

    /** Аватар по идентификатору [who]; null, если ответ не 200. */
    suspend fun avatar(who: String): ByteArray? = withContext(Dispatchers.IO) {
        // open() does no encoding, so the query value is encoded here.
        val conn = open("/profile/avatar?who=${URLEncoder.encode(who, "UTF-8")}", "GET")
        try {
            // Any status other than 200, including other 2xx codes, yields null instead of an
            // exception.
            when (conn.responseCode) {
                200 -> conn.inputStream.use { it.readBytes() }
                else -> null
            }
        } finally {
            // The connection is closed whether the body was read or not.
            conn.disconnect()
        }
    }

    // ── события / прочее ─────────────────────────────────────────────────────

    data class PollResult(val cursor: Long, val unread: Int, val presence: Presence)

    /** Long-poll событий после курсора [after]. */
    suspend fun poll(after: Long, androidId: String? = null): PollResult {
        /**
         * A long read timeout lets the server hold the request open. The connect timeout stays at
         * TIMEOUT_MS.
         */
        val j = get("/poll", buildMap {
            put("after", after.toString())
            androidId?.let { put("android_id", it) }
        }, timeout = POLL_TIMEOUT_MS)
        /**
         * A missing cursor yields 0.
         */
        return PollResult(j.optLong("cursor"), j.optInt("unread"), parsePresence(j))
    }

    /**
     * Posts an empty object; the response is ignored.
     */
    suspend fun presence() { post("/presence", JSONObject()) }

    /** Операторский отчёт об исходящей очереди (не больше 200 записей). */
    suspend fun reportOutbox(items: List<OutboxReport>) {
        post("/operator/outbox", JSONObject().apply {
            // The timestamp is in Unix seconds.
            put("reported_at", System.currentTimeMillis() / 1000)
            put("items", JSONArray().apply {
                // Items beyond the first 200 are dropped without notice; a list of 250 sends only
                // the first 200.
                items.take(200).forEach {
                    put(JSONObject().apply {
                        put("client_id", it.clientId); put("ticket_id", it.ticketId)
                        put("android_id", it.androidId); put("kind", it.kind)
                        put("created_at", it.createdAt); put("attempts", it.attempts)
                        put("state", it.state)
                    })
                }
            })
        })
    }

    /** Сигнал «печатает…» по тикету. */
    suspend fun typing(ticketId: Long, androidId: String? = null) {
        post("/typing", JSONObject().apply {
            put("ticket_id", ticketId)
            androidId?.let { put("android_id", it) }
        })
    }

    /**
     * Returns false when the "typing" key is absent.
     */
    suspend fun peerTyping(ticketId: Long, androidId: String? = null): Boolean =
        get("/typing", buildMap {
            put("ticket", ticketId.toString())
            androidId?.let { put("android_id", it) }
        }).optBoolean("typing")

    /**
     * The token is posted to the /fcm endpoint, with androidId included only when non-null.
     */
    suspend fun registerPush(androidId: String?, pushToken: String) {
        post("/fcm", JSONObject().apply {
            androidId?.let { put("android_id", it) }
            put("token", pushToken)
        })
    }

    // ── транспорт ────────────────────────────────────────────────────────────

    private fun open(path: String, method: String, timeout: Int = TIMEOUT_MS): HttpURLConnection =
        (URL(base + path).openConnection() as HttpURLConnection).apply {
            // The connect timeout is always TIMEOUT_MS; only the read timeout varies.
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = timeout
            // The token header goes on every request, and the operator header is added whenever
            // operatorToken is non-null.
            setRequestProperty("X-Helpdesk-Token", token)
            operatorToken?.let { setRequestProperty("X-Helpdesk-Operator", it) }
            setRequestProperty("Accept", "application/json")
        }

    private suspend fun get(path: String, params: Map<String, String> = emptyMap(), timeout: Int = TIMEOUT_MS): JSONObject =
        withContext(Dispatchers.IO) {
            // Only values are URL-encoded, so keys must already be URL-safe.
            // {"ticket":"5","after_id":"0"} becomes "ticket=5&after_id=0".
            val query = params.entries.joinToString("&") { (k, v) ->
                "$k=" + URLEncoder.encode(v, "UTF-8")
            }
            // An empty map leaves the path bare, without a trailing "?".
            val conn = open(if (query.isEmpty()) path else "$path?$query", "GET", timeout)
            conn.checked()
        }

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val conn = open(path, "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        // The body is written as UTF-8 bytes, and the request is sent when the stream closes.
        // checked() then reads the response.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        conn.checked()
    }

    /** Успех (2xx) → JSON; иначе HttpError с полем detail из ответа. */
    private fun HttpURLConnection.checked(): JSONObject {
        // Both success and failure responses go through readJson, so a 2xx response with an empty
        // or non-JSON body yields an empty object and the opt* getters return their defaults.
        val code = responseCode
        val json = readJson(this)
        if (code !in 200..299) {
            // The detail text comes from the JSON body; without one, a message containing the
            // status code is used.
            throw HttpError(code, json.optString("detail", "код $code"))
        }
        return json
    }

    private fun readJson(conn: HttpURLConnection): JSONObject {
        // errorStream may be null. In that case the text is null and parsing falls back to an
        // empty object.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let(::readTextSafely)
        // JSONObject("") throws, which runCatching turns into an empty object.
        return runCatching { JSONObject(text ?: "") }.getOrDefault(JSONObject())
    }

    private fun readTextSafely(stream: InputStream): String = runCatching {
        // Any read failure becomes an empty string instead of an exception.
        stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }.getOrDefault("")

    /**
     * Used by downloadBlob, which must not read the success body as JSON.
     */
    private fun httpError(conn: HttpURLConnection): HttpError =
        HttpError(conn.responseCode, readJson(conn).optString("detail", "код ${conn.responseCode}"))

    /**
     * Extends IOException, so callers that catch IOException handle server errors along with
     * network failures.
     */
    class HttpError(val code: Int, val detail: String) : IOException("HTTP $code: $detail")

    // ── парсинг ──────────────────────────────────────────────────────────────

    data class RawMessage(
        val id: Long,
        val clientId: String,
        val ticketId: Long,
        val seq: Long,
        val sender: Sender,
        val kind: MessageKind,
        val cipher: String,
        val blobs: List<JSONObject>,
        val sentAt: Long,
        val deliveredAt: Long,
        val readAt: Long,
        val deleted: Boolean = false,
    )

    /** Разбор строк для мапперов (TicketMapper, MessagesRowsMapper). */
    internal fun parseTicket(j: JSONObject): Ticket = j.ticket()
    internal fun parseMessage(j: JSONObject): RawMessage = j.message()

    private fun parsePresence(j: JSONObject): Presence {
        val o = j.optJSONObject("operator")
        // A missing "operator" object means offline, with last_seen 0.
        return Presence(o?.optBoolean("online") ?: false, o?.optLong("last_seen") ?: 0L)
    }

    /**
     * Arguments are positional and must follow the order of Ticket's constructor parameters.
     */
    private fun JSONObject.ticket() = Ticket(
        optLong("ticket_id"),
        optString("android_id"),
        optString("subject"),
        TicketStatus.of(optString("status")),
        optLong("created_at"),
        optLong("last_message_at"),
        optInt("unread_user"),
        optInt("unread_operator"),
        optLong("bytes_total"),
        optLong("purge_at"),
        optBoolean("purged"),
        TicketPriority.of(optString("priority")),
        TicketCategory.of(optString("category")),
    )

    private fun JSONObject.message() = RawMessage(
        id = optLong("id"),
        clientId = optString("client_id"),
        ticketId = optLong("ticket_id"),
        seq = optLong("seq"),
        sender = Sender.of(optString("sender")),
        kind = MessageKind.of(optString("kind")),
        cipher = optString("cipher"),
        blobs = optJSONArray("blobs").map { it },
        sentAt = optLong("sent_at"),
        deliveredAt = optLong("delivered_at"),
        readAt = optLong("read_at"),
        deleted = optBoolean("deleted"),
    )

    /**
     * Returns an empty list when the array is null. Elements that are not objects are skipped, so
     * the result can be shorter than length().
     */
    private inline fun <T> JSONArray?.map(block: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optJSONObject(it)?.let(block) }
    }
}
