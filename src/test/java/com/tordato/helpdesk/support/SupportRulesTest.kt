/*
 * Robolectric JUnit tests that pin down SupportCrypto, SupportStore and the ticket and message
 * code mappings, using round trips and cases that must fail. Each test instance builds two fresh
 * key pairs and the root secret they share. The seal and open helpers bind every stream to ticket
 * 7, sender "user" and seq 1, so a test changes one of those to prove the binding. The store tests
 * open SupportStore on the Robolectric application and check ordering, sequence numbering and
 * cleanup only through its public calls.
 */
package com.tordato.helpdesk.support

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the helpdesk jobs rest on: crypto round trips, store upserts and outbox order, codes. */
@RunWith(RobolectricTestRunner::class)
class SupportRulesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets fresh key pairs and a fresh
     * root.
     */
    private val user = SupportCrypto.generateKeyPair()
    private val operator = SupportCrypto.generateKeyPair()
    /**
     * Derived from the user's side; the first test checks that the operator's side gives the same
     * bytes.
     */
    private val root = SupportCrypto.rootSecret(user.privateKey, operator.publicKey)

    @Test(timeout = 60_000)
    fun messagesOpenOnlyUnderTheirOwnTicketSenderAndSeq() {
        assertArrayEquals(root, SupportCrypto.rootSecret(operator.privateKey, user.publicKey))
        // Ticket 7, sender "user" and seq 3 are bound into the ciphertext. Each of the next three
        // asserts changes one of them and expects decrypt to report the failure as null rather
        // than throw.
        val cipher = SupportCrypto.encrypt(root, 7, "user", 3, "привет".toByteArray())
        assertEquals("привет", String(SupportCrypto.decrypt(root, 7, "user", 3, cipher)!!))
        assertNull(SupportCrypto.decrypt(root, 7, "user", 4, cipher))
        assertNull(SupportCrypto.decrypt(root, 7, "operator", 3, cipher))
        assertNull(SupportCrypto.decrypt(root, 8, "user", 3, cipher))
        // A root from an unrelated private key and the same operator key is different, so it
        // cannot open the message either.
        val other = SupportCrypto.rootSecret(SupportCrypto.generateKeyPair().privateKey, operator.publicKey)
        assertNull(SupportCrypto.decrypt(other, 7, "user", 3, cipher))
    }

    @Test(timeout = 60_000)
    fun theWrappedKeyOpensOnlyWithTheSameDevicesKek() {
        // Seven identity strings: the sixth is androidId and the last is drmId, the two fields
        // that the later copies change.
        val device = SupportCrypto.DeviceIdentity("M", "m", "d", "h", "arm64-v8a", "id-1", "drm")
        val kek = SupportCrypto.deriveKek(device)
        val wrapped = SupportCrypto.wrapPrivateKey(kek, user.privateKey)
        // copy() keeps every field, so deriving again gives the same KEK, which depends only on
        // the identity.
        assertArrayEquals(user.privateKey, SupportCrypto.unwrapPrivateKey(SupportCrypto.deriveKek(device.copy()), wrapped))
        val noDrm = device.copy(drmId = null)
        // A missing DRM id marks the identity weak, but it still yields a KEK, just a different
        // one.
        assertTrue(noDrm.weak && !device.weak)
        assertNull(SupportCrypto.unwrapPrivateKey(SupportCrypto.deriveKek(noDrm), wrapped))
        // Changing only the androidId is enough to make unwrapping fail with null.
        assertNull(SupportCrypto.unwrapPrivateKey(SupportCrypto.deriveKek(device.copy(androidId = "id-2")), wrapped))
        // kekId gives different ids for the full KEK and the KEK without a DRM id.
        assertNotEquals(SupportCrypto.kekId(kek), SupportCrypto.kekId(SupportCrypto.deriveKek(noDrm)))
    }

    @Test(timeout = 60_000)
    fun sealedStreamsRoundTripAndRefuseCutOrReorderedFrames() {
        // Sizes cover an empty stream, a partial frame, exactly one frame, and two full frames
        // with a 5-byte tail.
        for (size in listOf(0, 10, SupportCrypto.FRAME, SupportCrypto.FRAME * 2 + 5)) {
            val plain = ByteArray(size) { (it * 31).toByte() }
            assertArrayEquals(plain, open(seal(plain)))
        }
        val sealed = seal(ByteArray(SupportCrypto.FRAME * 2 + 5))
        val frames = frames(sealed)
        // 2 × FRAME + 5 plain bytes give two full frames plus a third that holds the 5-byte tail,
        // each with its own length prefix.
        assertEquals(3, frames.size)
        // Dropping the last frame must fail with IllegalArgumentException, so a cut stream is not
        // taken for a shorter one.
        assertThrows(IllegalArgumentException::class.java) { open(frames[0] + frames[1]) }
        // Swapping the first two frames must also fail, so each frame's position is checked.
        assertThrows(Exception::class.java) { open(frames[1] + frames[0] + frames[2]) }
        // The stream was sealed with seq 1, and opening it with seq 2 fails, so seq binds streams
        // just as it binds messages.
        assertThrows(Exception::class.java) { open(sealed, seq = 2) }
    }

    @Test(timeout = 60_000)
    fun storeKeepsOneRowPerClientIdAndSeqPerSender() {
        val store = SupportStore(RuntimeEnvironment.getApplication())
        store.upsertTickets(listOf(ticket(1), ticket(2)))
        // A local row: id 0, ticket 1, seq 1, sent at 100, still pending.
        val local = Message(0, "c1", 1, 1, Sender.USER, MessageKind.TEXT, "a", emptyList(), 100, Delivery.PENDING)
        store.upsertMessage(local)
        // Same clientId, so this upsert replaces the row with server id 41, time 101 and SENT
        // instead of adding a second row.
        store.upsertMessage(local.copy(id = 41, sentAt = 101, delivery = Delivery.SENT))
        store.upsertMessage(Message(40, "o1", 1, 1, Sender.OPERATOR, MessageKind.TEXT, "b", emptyList(), 101, Delivery.SENT))
        store.upsertMessage(Message(0, "c2", 1, 2, Sender.USER, MessageKind.TEXT, "c", emptyList(), 99, Delivery.PENDING))
        // Order follows sentAt: c2 at 99, then o1 and c1 both at 101, with o1 (id 40) ahead of c1
        // (id 41).
        assertEquals(listOf("c2", "o1", "c1"), store.messages(1).map { it.clientId })
        assertEquals(41L, store.messages(1).last().id)
        // nextSeq is one past the highest seq for each ticket and sender: user seqs 1 and 2 give
        // 3, the operator's 1 gives 2, and ticket 2, which has none, gives 1.
        assertEquals(3L, store.nextSeq(1, Sender.USER))
        assertEquals(2L, store.nextSeq(1, Sender.OPERATOR))
        assertEquals(1L, store.nextSeq(2, Sender.USER))
        store.hide(SupportStore.HIDDEN_MESSAGE, "c2")
        assertEquals(listOf("o1", "c1"), store.messages(1).map { it.clientId })
        // Hiding c2 removes it from messages(), but its seq 2 still counts, so a hidden row's seq
        // is not handed out again.
        assertEquals(3L, store.nextSeq(1, Sender.USER))
        // Ticket 1 is not in the new list, so its messages go with it.
        store.replaceTickets(listOf(ticket(2)))
        assertTrue(store.messages(1).isEmpty())
        assertEquals(listOf(2L), store.tickets().map { it.id })
    }

    @Test(timeout = 60_000)
    fun outboxIsSentInTheOrderItWasQueued() {
        val store = SupportStore(RuntimeEnvironment.getApplication())
        store.upsertTickets(listOf(ticket(1), ticket(2)))
        val voice = OutFile("/tmp/v.m4a", "original", 1500, listOf(1, 7, 3))
        // The arguments are clientId, ticket, seq, kind, text, files and queue time; the entries
        // are queued out of time order.
        store.enqueue("late", 1, 2, MessageKind.TEXT, "b", emptyList(), 2_000)
        store.enqueue("early", 1, 1, MessageKind.VOICE, "", listOf(voice), 1_000)
        store.enqueue("gone", 2, 1, MessageKind.TEXT, "c", emptyList(), 1_500)
        // Progress on "early": one attempt, plus an uploaded blob id recorded for its voice file.
        store.bumpAttempts("early")
        store.rememberBlob("early", voice.path, "b-1")
        // pending() orders entries by queue time (1000, 1500, 2000), not by insertion order or
        // ticket.
        assertEquals(listOf("early", "gone", "late"), store.pending().map { it.clientId })
        val early = store.pending().first()
        assertEquals(listOf(voice), early.localFiles)
        // The blob ids and attempt count come back exactly as recorded.
        assertEquals(mapOf(voice.path to "b-1") to 1, early.blobIds to early.attempts)
        // Queueing the same clientId again replaces the entry and resets its blob ids and
        // attempts.
        store.enqueue("early", 1, 1, MessageKind.VOICE, "", listOf(voice), 1_000)
        assertEquals(emptyMap<String, String>() to 0, store.pending().first().let { it.blobIds to it.attempts })
        store.cancelOutgoing("late")
        store.dequeue("late")
        // The cancel mark outlives dequeue, so it can still be checked after the entry is gone.
        assertTrue(store.outgoingCancelled("late"))
        // Dropping ticket 2 also drops its queued entry "gone".
        store.replaceTickets(listOf(ticket(1)))
        assertEquals(listOf("early"), store.pending().map { it.clientId })
    }

    @Test(timeout = 60_000)
    fun codesMapBothWaysWithTheirDefaults() {
        for (s in TicketStatus.entries) assertEquals(s, TicketStatus.of(s.code))
        // An unknown status code falls back to NEW.
        assertEquals(TicketStatus.NEW, TicketStatus.of("archived"))
        // titleFor words a status according to the side; in operator mode, WAITING_OPERATOR asks
        // the operator to reply.
        assertEquals("ЖДЁТ ВАШЕГО ОТВЕТА", TicketStatus.WAITING_OPERATOR.titleFor(operatorMode = true))
        for (p in TicketPriority.entries) assertEquals(p, TicketPriority.of(p.code))
        // Matching is case-sensitive: "High" is unknown and gives the MEDIUM default.
        assertEquals(TicketPriority.MEDIUM, TicketPriority.of("High"))
        for (c in TicketCategory.entries) assertEquals(c, TicketCategory.of(c.code))
        // An empty category code gives null, not a default.
        assertNull(TicketCategory.of(""))
        // MessageKind also falls back, to TEXT, for the capitalised "Photo".
        assertEquals(MessageKind.TEXT, MessageKind.of("Photo"))
        val api = SupportApi("t")
        // TicketMapper is invoked as a function on one ticket object; its empty category maps to
        // null, as TicketCategory.of does.
        val parsed = TicketMapper(api)(JSONObject("""{"ticket_id":5,"status":"closed","priority":"ufo","category":""}"""))
        assertEquals(Triple(TicketStatus.CLOSED, TicketPriority.UFO, null), Triple(parsed.status, parsed.priority, parsed.category))
        // The blobs array holds one object and one bare number; only the object becomes a blob, so
        // the count is 1.
        val raw = MessagesRowsMapper(api)(JSONObject("""{"id":9,"sender":"operator","kind":"voice","blobs":[{"id":"b"},3]}"""))
        assertEquals(Triple(Sender.OPERATOR, MessageKind.VOICE, 1), Triple(raw.sender, raw.kind, raw.blobs.size))
        // A row with no deleted field reads as not deleted.
        assertFalse(raw.deleted)
    }

    /**
     * Builds a NEW, MEDIUM ticket with no category whose subject and numbers follow from id,
     * enough for the store to keep messages and outbox rows under it.
     */
    private fun ticket(id: Long) = Ticket(id, "dev", "s$id", TicketStatus.NEW, id, id, 0, 0, 0, 0, false,
        TicketPriority.MEDIUM, null)

    /**
     * Seals under the test's root for ticket 7, sender "user" and seq 1.
     */
    private fun seal(plain: ByteArray) = ByteArrayOutputStream().also {
        SupportCrypto.sealStream(root, 7, "user", 1, ByteArrayInputStream(plain), it)
    }.toByteArray()

    /**
     * Opens with the same binding as seal; seq defaults to 1, so only a test that passes another
     * seq sees a mismatch.
     */
    private fun open(sealed: ByteArray, seq: Long = 1) = ByteArrayOutputStream().also {
        SupportCrypto.openStream(root, 7, "user", seq, ByteArrayInputStream(sealed), it)
    }.toByteArray()

    /** Splits a sealed stream into its length-prefixed frames. */
    private fun frames(sealed: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var at = 0
        while (at < sealed.size) {
            // Reads the 4-byte length as big-endian, which is ByteBuffer's default.
            val len = java.nio.ByteBuffer.wrap(sealed, at, 4).int
            // The copy keeps the length prefix, so joining frames again rebuilds a stream that
            // openStream can read.
            out.add(sealed.copyOfRange(at, at + 4 + len))
            at += 4 + len
        }
        return out
    }
}
