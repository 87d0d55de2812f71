/*
 * Runs the helpdesk support client end to end under Robolectric against a local Helpdesk server on
 * Hosts, playing both the app and its operator. start() builds the hosts, the server and an
 * Operator console, resolves MonitorLink.initializeHelpdesk over the WebLayer bridge, and only
 * then takes the shared repository from SupportHub.prepare. Tests swap the server's handler
 * through hosts.serve to hold a reply or to return an error status. They read results from the
 * repository's flows with eventually and until, which keep polling until bounded's timeout ends
 * them.
 */
package com.belvalor.pcmonitor

import android.app.Application
import android.app.NotificationManager
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import com.tordato.helpdesk.support.Profiles
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportApi
import com.tordato.helpdesk.support.SupportCrypto
import com.tordato.helpdesk.support.SupportHub
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.SupportStore
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Helpdesk
import standin.Hosts

/**
 * The helpdesk's jobs against the server stand-in: MonitorLink.initializeHelpdesk through the
 * Bridge, then the repository as the screens call it. An operator key pair made here is published
 * first, so the test can read what the app sends and answer as the operator.
 */
@RunWith(RobolectricTestRunner::class)
class HelpdeskTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var hosts: Hosts
    private lateinit var helpdesk: Helpdesk
    private lateinit var console: Operator
    private lateinit var operator: SupportApi
    private lateinit var repo: SupportRepository

    @Before
    fun start() = bounded {
        hosts = Hosts.start()
        helpdesk = Helpdesk.start(hosts)
        console = Operator(helpdesk)
        operator = console.api
        val web = WebLayer(WebLayer.launch().get().bridge)
        // The bridge answers with JSON; a reply without a resolve key fails the setup before any
        // test body runs.
        assertTrue(web.call("MonitorLink", "initializeHelpdesk", "{}").has("resolve"))
        repo = SupportHub.prepare(app)
    }

    @Test(timeout = 60_000)
    fun hubMakesAndRegistersTheChatKey() = bounded {
        assertTrue(SupportHub.prepare(app) === repo)
        val key = repo.chatKey()!!
        val bundle = operator.keyBundle(DEVICE)
        assertTrue(bundle.found)
        // The server's chat public key must be the X25519 public key that publicOf derives from
        // the local private key.
        assertArrayEquals(publicOf(key), bundle.chatPk)
        assertFalse(repo.keyLost.value)
        // Robolectric has no Widevine DRM: without a drmId the KEK is weak, as the banner says.
        assertTrue(repo.weakKey.value)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(SupportHub.CHANNEL))
    }

    @Test(timeout = 60_000)
    fun createsAndListsTickets() = bounded {
        // The !! turns a refused create, which returns null, into a test failure; the new ticket
        // is in the flow at once, before any refresh.
        val ticket = repo.createTicket("Не приходят уведомления", TicketPriority.HIGH, TicketCategory.BUG)!!
        assertEquals(ticket, repo.tickets.value.single())
        // The code shows an empty subject as "Без темы": it is not refused.
        val untitled = repo.createTicket("", TicketPriority.MEDIUM, null)!!
        assertEquals("", untitled.subject)
        assertNull(repo.lastError.value)
        repo.refreshTickets()
        assertEquals(setOf(ticket.id, untitled.id), repo.tickets.value.map { it.id }.toSet())
        val listed = repo.tickets.value.first { it.id == ticket.id }
        assertEquals(TicketPriority.HIGH to TicketCategory.BUG, listed.priority to listed.category)
        assertEquals(DEVICE, listed.who)
        // The operator was just active (it published its key): the list reports it online.
        assertTrue(repo.presence.value.online)
    }

    @Test(timeout = 60_000)
    fun aListFetchedBeforeACreateDoesNotDeleteTheNewTicket() = bounded {
        repo.close() // no reply poll: only the refresh below lists the tickets
        // asked opens when the first ticket list request reaches the server; created opens once
        // the create has returned, which releases that held list.
        val asked = CountDownLatch(1)
        val created = CountDownLatch(1)
        hosts.serve(Helpdesk.HOST) { exchange ->
            // The list, made before the create, arrives after it (or after 2 s).
            if (exchange.requestMethod == "GET" && exchange.requestURI.path.endsWith("/tickets") && asked.count > 0) {
                asked.countDown()
                created.await(2, TimeUnit.SECONDS)
                Hosts.send(exchange, 200, "{\"tickets\":[]}")
            } else helpdesk.handle(exchange)
        }
        // coroutineScope returns only after the launched refresh has also finished, so the
        // assertion below sees the state after the late empty list was applied.
        val ticket = coroutineScope {
            launch(Dispatchers.IO) { repo.refreshTickets() }
            // Waiting for asked guarantees the list was requested before the create is sent.
            until { asked.count == 0L }
            repo.createTicket("Новое", TicketPriority.MEDIUM, null)!!.also { created.countDown() }
        }
        // The empty list fetched before the create must not remove the new ticket: the flow holds
        // exactly that one.
        assertEquals(listOf(ticket.id), repo.tickets.value.map(Ticket::id))
    }

    @Test(timeout = 60_000)
    fun sendsTextAndAttachmentAsCiphertextAndFetchesItBack() = bounded {
        val ticket = repo.createTicket("Лог", TicketPriority.MEDIUM, TicketCategory.OTHER)!!
        repo.sendText(ticket.id, "Привет")
        val text = sent(ticket, "Привет")
        // 1,500,000 bytes where byte i is i mod 251, checked byte for byte after the operator
        // opens it and again after the app fetches it.
        val plain = ByteArray(1_500_000) { (it % 251).toByte() }
        val log = File(repo.cacheDir(), "pc.log").apply { writeBytes(plain) }
        repo.sendAttachments(ticket.id, listOf(OutFile(log.path)), MessageKind.FILE, "вот лог")
        val file = sent(ticket, "вот лог")

        // The server holds ciphertext and sealed bytes; the operator's key opens them.
        val raw = operator.messages(ticket.id, 0, 0, null).messages.associateBy { it.clientId }
        // The console's private key and the chat public key the device published give the root
        // secret that opens both the text and the blob.
        val root = SupportCrypto.rootSecret(console.key.privateKey, operator.keyBundle(DEVICE).chatPk!!)
        assertFalse(raw.getValue(text.clientId).cipher.contains("Привет"))
        // decrypt is keyed by ticket id, the sender role user and the message's seq; its plaintext
        // is JSON whose text field holds the message.
        val payload = JSONObject(String(SupportCrypto.decrypt(root, ticket.id, "user", text.seq, raw.getValue(text.clientId).cipher)!!))
        assertEquals("Привет", payload.getString("text"))
        val blobId = file.attachments.single().blobId
        assertEquals(blobId, raw.getValue(file.clientId).blobs.single().getString("id"))
        val sealed = File(app.cacheDir, "sealed").also { operator.downloadBlob(blobId, it) }
        assertFalse(sealed.readBytes().contentEquals(plain))
        val opened = java.io.ByteArrayOutputStream()
        SupportCrypto.openStream(root, ticket.id, "user", file.seq, sealed.inputStream(), opened)
        assertArrayEquals(plain, opened.toByteArray())

        // Fetched back without the local copy: downloaded and opened by the app.
        var progress = 0L to 0L
        // A copy with localPath null makes the app download and open the blob itself; the callback
        // keeps the last (done, total) pair it reports.
        val fetched = repo.fetchAttachment(file, file.attachments.single().copy(localPath = null)) { d, t -> progress = d to t }
        assertArrayEquals(plain, fetched!!.readBytes())
        // Progress counts downloaded sealed bytes: the last report is (sealed length, sealed
        // length), not the plain 1,500,000.
        assertEquals(sealed.length() to sealed.length(), progress)
    }

    @Test(timeout = 60_000)
    fun operatorReplyIsReadAndNotifiedOnlyOutsideTheOpenTicket() = bounded {
        val first = repo.createTicket("Первое", TicketPriority.MEDIUM, null)!!
        val second = repo.createTicket("Второе", TicketPriority.MEDIUM, null)!!
        // Marks the second ticket as the one on screen, so a reply to it should raise no
        // notification.
        repo.setOpenTicket(second.id)
        reply(second, "Смотрим")
        reply(first, "Ответ оператора")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        // Waits for the first notification to be posted; single() below then proves that only one
        // was.
        val shown = eventually { nm.allNotifications.takeIf { it.isNotEmpty() } }
        assertEquals(SupportHub.CHANNEL, shown.single().channelId)
        // The notification id is the ticket id as an Int, so it is the reply to first that was
        // notified.
        assertEquals(first.id.toInt(), nm.activeNotifications.single().id)
        repo.sync(first.id)
        val answer = repo.messages.value.getValue(first.id).single()
        assertEquals(Sender.OPERATOR to "Ответ оператора", answer.sender to answer.text)
        repo.markRead(first.id)
        assertEquals(0, repo.tickets.value.first { it.id == first.id }.unreadUser)
        until { nm.activeNotifications.isEmpty() }
    }

    @Test(timeout = 60_000)
    fun retriesAFailedSend() = bounded {
        val ticket = repo.createTicket("Сбой", TicketPriority.LOW, null)!!
        hosts.serve(Helpdesk.HOST) { exchange ->
            if (exchange.requestURI.path.endsWith("/messages")) Hosts.send(exchange, 503, "{\"detail\":\"down\"}")
            else helpdesk.handle(exchange)
        }
        repo.sendText(ticket.id, "Ещё раз")
        // Waits until the one local message for the ticket reports delivery FAILED; delivery is
        // compared by enum name.
        val failed = eventually { repo.messages.value[ticket.id]?.singleOrNull()?.takeIf { it.delivery.name == "FAILED" } }
        hosts.serve(Helpdesk.HOST, helpdesk)
        repo.retry(failed.clientId)
        // The sent message keeps the failed one's clientId, so retry re-sends that message rather
        // than adding a new one.
        assertEquals(failed.clientId, sent(ticket, "Ещё раз").clientId)
    }

    @Test(timeout = 60_000)
    fun deletesMessagesForMeAndForAll() = bounded {
        val ticket = repo.createTicket("Удаление", TicketPriority.MEDIUM, null)!!
        repo.sendText(ticket.id, "только у меня")
        val mine = sent(ticket, "только у меня")
        repo.sendText(ticket.id, "у всех")
        val both = sent(ticket, "у всех")
        // For me only: the message leaves the local list while the server copy stays undeleted, as
        // checked below.
        repo.deleteMessageForMe(mine)
        until { repo.messages.value.getValue(ticket.id).none { it.clientId == mine.clientId } }
        repo.deleteMessageForAll(both)
        // For all: the local message stays in the list flagged deleted, and the server clears its
        // cipher to an empty string.
        assertTrue(repo.messages.value.getValue(ticket.id).single { it.clientId == both.clientId }.deleted)
        val server = operator.messages(ticket.id, 0, 0, null).messages.associateBy { it.clientId }
        assertFalse(server.getValue(mine.clientId).deleted)
        assertTrue(server.getValue(both.clientId).deleted)
        assertEquals("", server.getValue(both.clientId).cipher)
        // The operator's message is not the user's to delete: the server refuses, nothing changes.
        reply(ticket, "Нельзя удалить")
        repo.sync(ticket.id)
        val theirs = repo.messages.value.getValue(ticket.id).single { it.sender == Sender.OPERATOR }
        repo.deleteMessageForAll(theirs)
        assertFalse(repo.messages.value.getValue(ticket.id).single { it.sender == Sender.OPERATOR }.deleted)
    }

    @Test(timeout = 60_000)
    fun deletesAndHidesTickets() = bounded {
        val gone = repo.createTicket("Удалить", TicketPriority.MEDIUM, null)!!
        val hidden = repo.createTicket("Скрыть", TicketPriority.MEDIUM, null)!!
        val kept = repo.createTicket("Оставить", TicketPriority.MEDIUM, null)!!
        // deleteTicket removes the ticket on the server as well; hideTicket only drops it from the
        // local list, so the operator still lists hidden and kept.
        repo.deleteTicket(gone.id)
        repo.hideTicket(hidden.id)
        until { repo.tickets.value.map(Ticket::id) == listOf(kept.id) }
        assertEquals(setOf(hidden.id, kept.id), operator.tickets().tickets.map { it.id }.toSet())
    }

    @Test(timeout = 60_000)
    fun savesTheOwnProfileUntilTheOperatorLocksIt() = bounded {
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        assertTrue(repo.saveMyProfile("Аня", jpeg))
        val mine = repo.profiles.all.value.getValue(repo.myWho)
        assertEquals("Аня", mine.nick)
        assertArrayEquals(jpeg, mine.avatar!!.readBytes())
        assertEquals("Аня", operator.profiles(listOf(DEVICE)).getValue(DEVICE).nick)
        // Once the operator locks the profile, a save returns false, lastSaveLocked is set and the
        // server keeps the old nick.
        operator.moderateProfile(DEVICE, lock = true)
        assertFalse(repo.saveMyProfile("Другое", null))
        assertTrue(repo.profiles.lastSaveLocked)
        assertEquals("Аня", operator.profiles(listOf(DEVICE)).getValue(DEVICE).nick)
    }

    @Test(timeout = 60_000)
    fun aRefusedTicketSetsLastErrorUntilCleared() = bounded {
        hosts.serve(Helpdesk.HOST) { exchange ->
            if (exchange.requestMethod == "POST" && exchange.requestURI.path.endsWith("/tickets")) Hosts.send(exchange, 429, "{\"detail\":\"слишком часто\"}")
            else helpdesk.handle(exchange)
        }
        assertNull(repo.createTicket("Ещё одно", TicketPriority.MEDIUM, null))
        // lastError carries the detail field of the refusal's JSON body, and no ticket is added
        // locally.
        assertEquals("слишком часто", repo.lastError.value)
        assertTrue(repo.tickets.value.isEmpty())
        repo.clearError()
        assertNull(repo.lastError.value)
    }

    @Test(timeout = 60_000)
    fun recoversTheKeyOnTheSameDeviceAndReplacesItWhenTheKekChanged() = bounded {
        // Each call builds a fresh repository on the same app as device dev-2, whose identity
        // differs only in drmId; the api token is t- followed by that drmId.
        fun device(drmId: String?) = SupportRepository(app, SupportApi("t-$drmId"), SupportStore(app),
            Profiles(app, operator), "dev-2", SupportCrypto.DeviceIdentity("M", "m", "d", "h", "arm64-v8a", "dev-2", drmId))
        val first = device("drm-1")
        val key = first.chatKey()!!
        assertFalse(first.weakKey.value || first.keyLost.value)
        val again = device("drm-1")
        assertArrayEquals(key, again.chatKey())
        assertFalse(again.keyLost.value)
        // With no drmId the old key is not recovered: a new one replaces it, keyLost and weakKey
        // are both set, and the server gets the new public key.
        val changed = device(null)
        val replaced = changed.chatKey()!!
        assertTrue(changed.keyLost.value && changed.weakKey.value)
        assertFalse(replaced.contentEquals(key))
        assertArrayEquals(publicOf(replaced), operator.keyBundle("dev-2").chatPk)
    }

    private fun publicOf(key: ByteArray) = X25519PrivateKeyParameters(key, 0).generatePublicKey().encoded

    /** The operator's reply from the console, encrypted for the ticket's user. */
    private suspend fun reply(ticket: Ticket, text: String) {
        repo.chatKey()
        console.reply(ticket.id, text)
    }

    /**
     * Waits for the local message with this text once it has a positive id and SENT delivery, and
     * returns the first match.
     */
    private suspend fun sent(ticket: Ticket, text: String): Message = eventually {
        repo.messages.value[ticket.id]?.firstOrNull { it.text == text && it.id > 0 && it.delivery.name == "SENT" }
    }

    /**
     * Polls check every 50 ms and returns its first non-null result; it never gives up on its own,
     * so bounded's withTimeout ends a wait that never succeeds.
     */
    private suspend fun <T : Any> eventually(check: suspend () -> T?): T {
        while (true) {
            check()?.let { return it }
            delay(50)
        }
    }

    private suspend fun until(check: suspend () -> Boolean) {
        eventually { check().takeIf { it } }
    }

    /**
     * A 45 s limit, below each test's 60 s JUnit timeout, so a stuck wait fails as a coroutine
     * timeout first.
     */
    private fun bounded(block: suspend () -> Unit) = runBlocking { withTimeout(45_000) { block() } }

    companion object {
        const val DEVICE = WebLayer.ANDROID_ID
    }
}
