/*
 * Keeps an on-device SQLite mirror of support tickets and their messages, plus an outbox of
 * messages waiting to be sent, a key/value meta table and a hidden table of per-key marks. Server
 * lists flow in through upsertTickets, replaceTickets and upsertMessage, and UI reads come back
 * through tickets and messages with hidden keys filtered out. Outgoing messages are queued by
 * enqueue and read back by pending, tracked with rememberBlob and the attempt counters, and
 * removed by dequeue. Attachments, local files and blob ids live as JSON text columns, and all
 * reads turn a missing or NULL column into "" or 0.
 */
package com.tordato.helpdesk.support

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/** Локальный кэш чатов поддержки (зеркало серверной БД) + очередь исходящих на отправку. */
class SupportStore(context: Context) : SQLiteOpenHelper(context, "support.db", null, 3) {

    /**
     * Every statement uses IF NOT EXISTS so onUpgrade can rerun this on an existing database;
     * messages are keyed by client_id, not the server id, so a locally created message and its
     * server copy share one row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS tickets(
                 id INTEGER PRIMARY KEY, android_id TEXT, subject TEXT, status TEXT,
                 created_at INTEGER, last_message_at INTEGER,
                 unread_user INTEGER, unread_operator INTEGER,
                 bytes_total INTEGER, purge_at INTEGER, purged INTEGER,
                 priority TEXT DEFAULT 'medium', category TEXT DEFAULT '')""",
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS messages(
                 client_id TEXT PRIMARY KEY, id INTEGER, ticket_id INTEGER, seq INTEGER,
                 sender TEXT, kind TEXT, text TEXT, attachments TEXT,
                 sent_at INTEGER, delivery TEXT, undecryptable INTEGER,
                 deleted INTEGER DEFAULT 0)""",
        )
        // The index covers both the ticket_id filter and the sent_at ordering used by messages().
        db.execSQL("CREATE INDEX IF NOT EXISTS messages_ticket ON messages(ticket_id, sent_at)")
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS outbox(
                 client_id TEXT PRIMARY KEY, ticket_id INTEGER, seq INTEGER, kind TEXT,
                 text TEXT, local_files TEXT, created_at INTEGER, attempts INTEGER DEFAULT 0,
                 blob_ids TEXT DEFAULT '{}')""",
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)")
        // The composite key makes repeating a mark for the same kind and key a no-op instead of a
        // second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS hidden(kind TEXT, key TEXT, PRIMARY KEY(kind, key))")
    }

    /**
     * Version numbers are not consulted: every upgrade runs the same steps, and each one is
     * written to be harmless when already applied.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Инкрементальные ALTER TABLE для колонок, которых может не быть.
        onCreate(db) // на случай отсутствия таблиц
        addCol(db, "tickets", "priority", "TEXT DEFAULT 'medium'")
        addCol(db, "tickets", "category", "TEXT DEFAULT ''")
        addCol(db, "messages", "deleted", "INTEGER DEFAULT 0")
        addCol(db, "outbox", "attempts", "INTEGER DEFAULT 0")
        addCol(db, "outbox", "blob_ids", "TEXT DEFAULT '{}'")
        // seq в outbox.
        addCol(db, "outbox", "seq", "INTEGER")
        // Старые ожидающие записи берут номер из соответствующего кэша сообщения.
        db.execSQL(
            "UPDATE outbox SET seq=(SELECT m.seq FROM messages m WHERE m.client_id=outbox.client_id) " +
                "WHERE seq IS NULL",
        )
        // Записи без кэша пока сохраняют относительный порядок по времени и clientId.
        // Значение всегда становится новой верхней границей в рамках чата.
        val missing = mutableListOf<String>()
        // Ids are collected first and updated one at a time, so each UPDATE's MAX sees the seq
        // given to the row before it.
        db.rawQuery("SELECT client_id FROM outbox WHERE seq IS NULL ORDER BY created_at,client_id", null).use { c ->
            while (c.moveToNext()) missing.add(c.getString(0))
        }
        for (client in missing) {
            // Each row gets 1 plus the larger of the ticket's highest cached message seq and
            // highest outbox seq, regardless of sender; MAX skips rows still NULL. Example:
            // messages max 5 and two unnumbered rows A then B by created_at gives A=6, then B=7.
            db.execSQL(
                "UPDATE outbox SET seq=1+MAX(" +
                    "COALESCE((SELECT MAX(m.seq) FROM messages m WHERE m.ticket_id=outbox.ticket_id),0)," +
                    "COALESCE((SELECT MAX(o.seq) FROM outbox o WHERE o.ticket_id=outbox.ticket_id),0)" +
                    ") WHERE client_id=?",
                arrayOf(client),
            )
        }
    }

    private fun addCol(db: SQLiteDatabase, table: String, col: String, type: String) {
        // Колонка добавляется, только если её ещё нет в таблице.
        val found = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val nameIndex = c.getColumnIndexOrThrow("name")
            var exists = false
            while (c.moveToNext()) if (c.getString(nameIndex) == col) exists = true
            exists
        }
        if (!found) db.execSQL("ALTER TABLE $table ADD COLUMN $col $type")
    }

    /** Локальная отметка (скрытие) ключа заданного вида. */
    fun hide(kind: String, key: String) {
        val row = ContentValues().apply { put("kind", kind); put("key", key) }
        writableDatabase.insertWithOnConflict("hidden", null, row, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Локально скрытые ключи конкретного вида. Используется только при отображении. */
    private fun hiddenKeys(kind: String): Set<String> = readableDatabase.rawQuery(
        "SELECT key FROM hidden WHERE kind=?",
        arrayOf(kind),
    ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * True once cancelOutgoing has been called for this clientId; the mark is never removed by any
     * method here.
     */
    fun outgoingCancelled(clientId: String): Boolean =
        hasMarker("cancel_outgoing", clientId)

    fun outgoingSubmitted(clientId: String): Boolean =
        hasMarker("submitted_outgoing", clientId)

    /**
     * Cancelling and submitting only add a mark row; the outbox entry stays until dequeue is
     * called.
     */
    fun cancelOutgoing(clientId: String) =
        hide("cancel_outgoing", clientId)

    fun markSubmitted(clientId: String) =
        hide("submitted_outgoing", clientId)

    /**
     * LIMIT 1 with moveToFirst turns existence of any matching row into a Boolean without reading
     * values.
     */
    private fun hasMarker(kind: String, clientId: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT 1 FROM hidden WHERE kind=? AND key=? LIMIT 1",
            arrayOf(kind, clientId),
        ).use { it.moveToFirst() }

    /**
     * Returns null only when no cached message has this clientId.
     */
    fun messageId(clientId: String): Long? =
        readableDatabase.rawQuery("SELECT id FROM messages WHERE client_id=? LIMIT 1", arrayOf(clientId))
            .use { if (it.moveToFirst()) it.getLong(0) else null }

    // ---- meta ----

    fun meta(key: String, default: String = ""): String =
        readableDatabase.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key))
            .use { if (it.moveToFirst()) it.getString(0) else default }

    /**
     * Replaces any existing value for the key, so the last write wins.
     */
    fun setMeta(key: String, value: String) {
        val cv = ContentValues().apply { put("key", key); put("value", value) }
        writableDatabase.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ---- tickets ----

    fun upsertTickets(tickets: List<Ticket>) {
        // Все тикеты записываются одной транзакцией.
        val db = writableDatabase
        // One transaction for the whole list means a failure partway leaves none of these tickets
        // written.
        db.beginTransaction()
        try {
            for (t in tickets) {
        val cv = ContentValues().apply {
            put("id", t.id); put("android_id", t.androidId); put("subject", t.subject)
            put("status", t.status.code)
            put("created_at", t.createdAt); put("last_message_at", t.lastMessageAt)
            put("unread_user", t.unreadUser); put("unread_operator", t.unreadOperator)
            put("bytes_total", t.bytesTotal); put("purge_at", t.purgeAt)
            put("purged", if (t.purged) 1 else 0)
            // A null category is stored as "", which readTicket passes to TicketCategory.of on the
            // way back.
            put("priority", t.priority.code); put("category", t.category?.code ?: "")
        }
                db.insertWithOnConflict("tickets", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Записать тикеты и удалить из кэша все тикеты, сообщения и исходящие, которых нет в списке. */
    fun replaceTickets(tickets: List<Ticket>) {
        // The upsert commits in its own transaction before the deletions start.
        upsertTickets(tickets)
        val ids = tickets.map { it.id.toString() }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // An empty list empties messages, outbox and tickets outright; otherwise one
            // placeholder per id is built, e.g. ids [4, 9] give "?,?".
            if (ids.isEmpty()) {
                db.delete("messages", null, null)
                db.delete("outbox", null, null)
                db.delete("tickets", null, null)
            } else {
                val marks = ids.joinToString(",") { "?" }
                // Messages and outbox rows go before their tickets inside one transaction; hidden
                // and meta rows are left as they are.
                db.delete("messages", "ticket_id NOT IN ($marks)", ids.toTypedArray())
                db.delete("outbox", "ticket_id NOT IN ($marks)", ids.toTypedArray())
                db.delete("tickets", "id NOT IN ($marks)", ids.toTypedArray())
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Список тикетов для UI с применением локальных скрытий. Серверный архив не меняется. */
    fun tickets(): List<Ticket> {
        // Hidden tickets are filtered in memory after the query; ordering uses last_message_at and
        // falls back to created_at when it is NULL.
        val hidden = hiddenKeys(HIDDEN_TICKET)
        return readableDatabase.rawQuery(
            "SELECT * FROM tickets ORDER BY COALESCE(last_message_at, created_at) DESC",
            null,
        ).use { c -> all(c) { readTicket(it) }.filterNot { it.id.toString() in hidden } }
    }

    /**
     * No hidden filter here, so a ticket hidden from the list can still be loaded by id.
     */
    fun ticket(id: Long): Ticket? = readableDatabase.rawQuery(
        "SELECT * FROM tickets WHERE id=?",
        arrayOf(id.toString()),
    ).use { if (it.moveToFirst()) readTicket(it) else null }

    /**
     * Column order must match the Ticket constructor; purged is true for any nonzero value.
     */
    private fun readTicket(c: Cursor) = Ticket(
        c.longCol("id"),
        c.textCol("android_id"),
        c.textCol("subject"),
        TicketStatus.of(c.textCol("status")),
        c.longCol("created_at"),
        c.longCol("last_message_at"),
        c.longCol("unread_user").toInt(),
        c.longCol("unread_operator").toInt(),
        c.longCol("bytes_total"),
        c.longCol("purge_at"),
        c.longCol("purged") != 0L,
        TicketPriority.of(c.textCol("priority")),
        TicketCategory.of(c.textCol("category")),
    )

    /**
     * Removes only the ticket's cached messages; the ticket row and its outbox entries remain.
     */
    fun dropMessages(ticketId: Long) {
        writableDatabase.delete("messages", "ticket_id=?", arrayOf(ticketId.toString()))
    }

    // ---- messages ----

    fun upsertMessage(m: Message) {
        // REPLACE overwrites the whole row, so a localPath set earlier by attachLocalPath survives
        // only if the incoming Message carries it; delivery is stored by enum name.
        val cv = ContentValues().apply {
            put("client_id", m.clientId); put("id", m.id); put("ticket_id", m.ticketId)
            put("seq", m.seq); put("sender", m.sender.code); put("kind", m.kind.code)
            put("text", m.text); put("attachments", encodeAttachments(m.attachments))
            put("sent_at", m.sentAt); put("delivery", m.delivery.name)
            put("undecryptable", if (m.undecryptable) 1 else 0)
            put("deleted", if (m.deleted) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Reads one row by clientId with no hidden filter.
     */
    fun cachedMessage(clientId: String): Message? = readableDatabase.rawQuery(
        "SELECT * FROM messages WHERE client_id=?",
        arrayOf(clientId),
    ).use { if (it.moveToFirst()) readMessage(it) else null }

    /**
     * Sorted by sent_at with id breaking ties, then rows whose clientId carries a message mark are
     * dropped.
     */
    fun messages(ticketId: Long): List<Message> {
        val hidden = hiddenKeys(HIDDEN_MESSAGE)
        return readableDatabase.rawQuery(
            "SELECT * FROM messages WHERE ticket_id=? ORDER BY sent_at, id",
            arrayOf(ticketId.toString()),
        ).use { c -> all(c) { readMessage(it) }.filterNot { it.clientId in hidden } }
    }

    /**
     * COALESCE makes a ticket with no cached messages return 0.
     */
    fun maxMessageId(ticketId: Long): Long = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(id),0) FROM messages WHERE ticket_id=?",
        arrayOf(ticketId.toString()),
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /** Следующий seq для конкретного отправителя в тикете. */
    fun nextSeq(ticketId: Long, sender: Sender): Long = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(seq),0)+1 FROM messages WHERE ticket_id=? AND sender=?",
        arrayOf(ticketId.toString(), sender.code),
    ).use { if (it.moveToFirst()) it.getLong(0) else 1L }

    /**
     * Updates nothing when no cached row has this clientId.
     */
    fun setDelivery(clientId: String, delivery: Delivery) {
        writableDatabase.update(
            "messages",
            ContentValues().apply { put("delivery", delivery.name) },
            "client_id=?",
            arrayOf(clientId),
        )
    }

    /** Привязать локальный путь к вложению сообщения. */
    fun attachLocalPath(clientId: String, blobId: String, path: String) {
        // Stops silently when the message is not cached or its attachments column is NULL.
        val cur = readableDatabase.rawQuery("SELECT attachments FROM messages WHERE client_id=?", arrayOf(clientId))
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: return
        // Every attachment with the matching blobId gets the path; others are kept unchanged.
        val list = decodeAttachments(cur).map { a -> if (a.blobId == blobId) a.copy(localPath = path) else a }
        writableDatabase.update("messages", ContentValues().apply { put("attachments", encodeAttachments(list)) }, "client_id=?", arrayOf(clientId))
    }

    /**
     * An unrecognised or empty delivery name falls back to Delivery.SENT instead of throwing.
     */
    private fun readMessage(c: Cursor) = Message(
        c.longCol("id"),
        c.textCol("client_id"),
        c.longCol("ticket_id"),
        c.longCol("seq"),
        Sender.of(c.textCol("sender")),
        MessageKind.of(c.textCol("kind")),
        c.textCol("text"),
        decodeAttachments(c.textCol("attachments")),
        c.longCol("sent_at"),
        runCatching { Delivery.valueOf(c.textCol("delivery")) }.getOrDefault(Delivery.SENT),
        c.longCol("undecryptable") != 0L,
        c.longCol("deleted") != 0L,
    )

    // ---- outbox ----

    fun enqueue(
        clientId: String, ticketId: Long, seq: Long, kind: MessageKind,
        text: String, localFiles: List<OutFile>, createdAt: Long,
    ) {
        // REPLACE deletes and reinserts the row, so re-enqueueing a clientId resets attempts to 0
        // and blob_ids to '{}', since neither is set here.
        val cv = ContentValues().apply {
            put("client_id", clientId); put("ticket_id", ticketId); put("seq", seq); put("kind", kind.code)
            put("text", text)
            val arr = JSONArray()
            localFiles.forEach { f ->
                arr.put(JSONObject().apply {
                    put("path", f.path)
                    put("kind", f.kind)
                    put("dur", f.durationMs)
                    // Each waveform sample is stored as an int, the same form pending() reads back
                    // with optInt.
                    put("wave", JSONArray().apply { f.waveform.forEach { put(it) } })
                })
            }
            put("local_files", arr.toString())
            put("created_at", createdAt)
        }
        writableDatabase.insertWithOnConflict("outbox", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Ordered by created_at only, not by seq; an empty local_files becomes an empty list.
     */
    fun pending(): List<Outgoing> = readableDatabase.rawQuery("SELECT * FROM outbox ORDER BY created_at", null).use { cursor ->
        all(cursor) { c ->
             val localFiles = JSONArray(c.textCol("local_files").ifEmpty { "[]" }).let { arr ->
                (0 until arr.length()).map { index ->
                    val json = arr.getJSONObject(index)
                    // path is read with getString, so an entry without it throws; missing kind
                    // defaults to "original" and missing dur to 0.
                    OutFile(
                        json.getString("path"),
                        json.optString("kind", "original"),
                        json.optLong("dur"),
                        json.optJSONArray("wave")?.let { waveform -> (0 until waveform.length()).map(waveform::optInt) }.orEmpty(),
                    )
                }
            }
            Outgoing(
                c.textCol("client_id"),
                c.longCol("ticket_id"),
                c.longCol("seq"),
                MessageKind.of(c.textCol("kind")),
                c.textCol("text"),
                localFiles,
                c.longCol("created_at"),
                c.longCol("attempts").toInt(),
                JSONObject(c.textCol("blob_ids").ifEmpty { "{}" }).let {
                    // Turns the stored object into a map from local file path to blob id.
                    it.keys().asSequence().associateWith(it::getString)
                },
            )
        }
    }

    /** Запомнить blobId, уже полученный для конкретного исходного файла в outbox. */
    fun rememberBlob(clientId: String, localPath: String, blobId: String) {
        // A missing row yields "{}" and the later update changes nothing; a NULL column also
        // becomes "{}".
        val cur = readableDatabase.rawQuery("SELECT blob_ids FROM outbox WHERE client_id=?", arrayOf(clientId))
            .use { if (it.moveToFirst()) it.getString(0) else "{}" } ?: "{}"
        // Unparseable JSON starts a fresh object, discarding earlier entries; an existing entry
        // for the same path is overwritten.
        val obj = runCatching { JSONObject(cur) }.getOrDefault(JSONObject())
        obj.put(localPath, blobId)
        writableDatabase.update("outbox", ContentValues().apply { put("blob_ids", obj.toString()) }, "client_id=?", arrayOf(clientId))
    }

    /**
     * Only the counter is touched; the queued content stays.
     */
    fun resetAttempts(clientId: String) {
        writableDatabase.execSQL("UPDATE outbox SET attempts=0 WHERE client_id=?", arrayOf(clientId))
    }

    /**
     * Returns every queued clientId, including ones carrying cancel or submitted marks.
     */
    fun outboxMessageIds(): List<String> =
        readableDatabase.rawQuery("SELECT client_id FROM outbox", null).use { all(it) { c -> c.textCol("client_id") } }

    /**
     * Increments in SQL, so no read is needed first; an unknown clientId changes nothing.
     */
    fun bumpAttempts(clientId: String) {
        writableDatabase.execSQL("UPDATE outbox SET attempts=attempts+1 WHERE client_id=?", arrayOf(clientId))
    }

    /**
     * Removes only the queue row; any cancel or submitted mark for the clientId stays in hidden.
     */
    fun dequeue(clientId: String) {
        writableDatabase.delete("outbox", "client_id=?", arrayOf(clientId))
    }

    /**
     * One outbox row as read by pending(); blobIds maps a local file path to the blob id already
     * recorded for it.
     */
    data class Outgoing(
        val clientId: String,
        val ticketId: Long,
        val seq: Long,
        val kind: MessageKind,
        val text: String,
        val localFiles: List<OutFile>,
        val createdAt: Long,
        val attempts: Int,
        val blobIds: Map<String, String>,
    )

    // ---- вспомогательные парсеры ----

    private fun encodeAttachments(list: List<Attachment>): String {
        /**
         * The path key is written only for a non-null localPath; decodeAttachments turns its
         * absence back into null.
         */
        val arr = JSONArray()
        for (a in list) arr.put(JSONObject().apply {
            put("id", a.blobId); put("size", a.size); put("kind", a.kind); put("name", a.name)
            put("mime", a.mime); put("w", a.width); put("h", a.height); put("dur", a.durationMs)
            put("wave", JSONArray().apply { a.waveform.forEach { put(it) } })
            a.localPath?.let { put("path", it) }
        })
        return arr.toString()
    }

    private fun decodeAttachments(raw: String): List<Attachment> {
        // Invalid JSON yields an empty list instead of an error, and mapNotNull skips entries that
        // are not objects.
        val arr = runCatching { JSONArray(raw.ifEmpty { "[]" }) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
            Attachment(
                blobId = o.optString("id"),
                mime = o.optString("mime"),
                size = o.optLong("size"),
                kind = o.optString("kind", "original"),
                name = o.optString("name"),
                width = o.optInt("w"),
                height = o.optInt("h"),
                durationMs = o.optLong("dur"),
                waveform = o.optJSONArray("wave")?.let { waveform -> (0 until waveform.length()).map(waveform::optInt) }.orEmpty(),
                localPath = o.optString("path").takeIf { it.isNotEmpty() },
            )
        } }
    }

    /**
     * A column absent from the cursor (index -1) or holding NULL reads as ""; longCol below gives
     * 0L the same way.
     */
    private fun Cursor.textCol(n: String) =
        getColumnIndex(n).let { if (it >= 0 && !isNull(it)) getString(it) else "" }
    private fun Cursor.longCol(n: String) =
        getColumnIndex(n).let { if (it >= 0 && !isNull(it)) getLong(it) else 0L }

    /**
     * Reads from the cursor's current position to its end, so callers hand it a freshly opened
     * cursor.
     */
    private fun <T> all(c: Cursor, read: (Cursor) -> T): List<T> =
        buildList { while (c.moveToNext()) add(read(c)) }

    /**
     * Kind values for display-hidden rows, used by tickets() and messages() and by callers of
     * hide().
     */
    companion object {
        const val HIDDEN_MESSAGE = "message"
        const val HIDDEN_TICKET = "ticket"
    }
}
