/*
 * Runs the helpdesk support screens end to end on Robolectric. Each test creates tickets and
 * messages through the user's repository or the operator API, then shows SupportActivity, or a
 * bare activity hosting SupportScreenContent, and acts on Compose nodes found by their text. The
 * helpers step, until, see and gone handle timing: step idles the main looper, advances the
 * Compose clock and sleeps briefly for background work, and until repeats a check between steps.
 * Requests go to a local helpdesk server registered with hosts, and some tests swap its handler to
 * inject failures. Results are confirmed both on the screen and on the server through the operator
 * API.
 */
package com.belvalor.pcmonitor

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tordato.helpdesk.support.Delivery
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.Profiles
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportActivity
import com.tordato.helpdesk.support.SupportApi
import com.tordato.helpdesk.support.SupportCrypto
import com.tordato.helpdesk.support.SupportHub
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.SupportStore
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority
import com.tordato.helpdesk.support.TicketStatus
import com.tordato.helpdesk.support.ui.ChatColors
import com.tordato.helpdesk.support.ui.LocalChatColors
import com.tordato.helpdesk.support.ui.VoiceRecorder
import com.tordato.helpdesk.ui.SupportDraft
import com.tordato.helpdesk.ui.SupportScreenContent
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import standin.Helpdesk
import standin.Hosts

/**
 * The helpdesk screens as the user meets them: MonitorLink.openHelpdesk through the Bridge, then
 * the SupportActivity it asks for, against the server stand-in, read back from the screen; the
 * operator's parts on an operator repository. Compose runs on the test's clock (autoAdvance off),
 * so the endless animations (empty list, pending marks) move only when the test moves the clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [Microphone::class, Speaker::class])
class HelpdeskScreensTest {
    /**
     * An empty rule: each test builds its activities itself, and the rule only finds and drives
     * their Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var hosts: Hosts
    private lateinit var helpdesk: Helpdesk
    private lateinit var console: Operator
    /**
     * Operator-side API taken from console, used to read what the server holds after a user
     * action.
     */
    private lateinit var operator: SupportApi

    @Before
    fun start(): Unit = runBlocking {
        // Every wait below therefore goes through step, which moves this clock by hand.
        compose.mainClock.autoAdvance = false
        hosts = Hosts.start()
        helpdesk = Helpdesk.start(hosts)
        console = Operator(helpdesk)
        operator = console.api
        // The device's ANDROID_ID becomes DEVICE, the id the operator API later looks up profiles
        // by.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
    }

    @Test(timeout = 120_000)
    fun openHelpdeskShowsTheTicketListAndItsBackLinkLeaves() {
        val support = openHelpdesk()
        see("ПОДДЕРЖКА")
        see("ЛИЧНЫЙ КАБИНЕТ · 0 ОБР.")
        see("ЗДЕСЬ ПОЯВЯТСЯ ВАШИ ОБРАЩЕНИЯ")
        // Robolectric has no Widevine: the repository reports a weak key, and the banner says so.
        see(WEAK)
        see("◂ НАЗАД").performClick()
        // The click only takes effect once the looper and clock move, so step runs before
        // isFinishing is checked.
        step()
        assertTrue(support.isFinishing)
    }

    @Test(timeout = 120_000)
    fun createDialogTakesTheDraftOpensTheChatSendsTextAndBackLeadsOut() {
        // The draft set here prefills the create dialog with this subject and category.
        SupportDraft.request("Не приходят уведомления", TicketCategory.BUG)
        val support = support()
        see("+").performClick()
        see("НОВОЕ ОБРАЩЕНИЕ")
        see("Не приходят уведомления")
        see("[ СОЗДАТЬ ]").performClick()
        see("· Не приходят уведомления", substring = true)
        val ticket = repo.tickets.value.single()
        // The draft's category is kept, and the priority is MEDIUM.
        assertEquals(TicketCategory.BUG to TicketPriority.MEDIUM, ticket.category to ticket.priority)

        type("Привет, оператор")
        see("➤").performClick()
        see("Привет, оператор")
        // Waits until the ticket's one message has a positive id, the sign used throughout these
        // tests that the server took it.
        val sent = until { mine(ticket).singleOrNull { it.id > 0 } }
        assertEquals(Sender.USER to "Привет, оператор", sent.sender to sent.text)
        // The operator side sees exactly one message, so the send was not duplicated.
        assertEquals(1, runBlocking { operator.messages(ticket.id, 0, 0, null) }.messages.size)

        see("‹").performClick()
        see("ЛИЧНЫЙ КАБИНЕТ · 1 ОБР.")
        see("◂ НАЗАД").performClick()
        step()
        assertTrue(support.isFinishing)
    }

    @Test(timeout = 120_000)
    fun messageMenuCopiesAndDeletesForMeOrForAllButNotTheOperatorsForAll() {
        val ticket = ticket("Меню")
        repo.sendText(ticket.id, "первое")
        repo.sendText(ticket.id, "второе")
        // Both texts must have positive ids before their clientIds are taken, so the server's
        // copies can be matched by clientId below.
        until { mine(ticket).takeIf { m -> m.count { it.id > 0 } == 2 } }
        val (first, second) = listOf("первое", "второе").map { text -> mine(ticket).single { it.text == text } }
        reply(ticket, "ответ оператора")
        support()
        see("Меню").performClick()
        see("ответ оператора")

        longPress("первое")
        see("⧉  Копировать текст").performClick()
        // The copy action puts the message text on the system clipboard as the first clip item.
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("первое", clipboard.primaryClip!!.getItemAt(0).text.toString())

        longPress("первое")
        see("🗑  Удалить").performClick()
        see("Удалить только у себя").performClick()
        gone("первое")
        longPress("второе")
        see("🗑  Удалить").performClick()
        see("Удалить у всех").performClick()
        see("сообщение удалено")
        // Server messages are keyed by clientId. The one deleted only for the user stays undeleted
        // there, and the one deleted for all is marked deleted.
        val server = runBlocking { operator.messages(ticket.id, 0, 0, null) }.messages.associateBy { it.clientId }
        assertEquals(false to true, server.getValue(first.clientId).deleted to server.getValue(second.clientId).deleted)

        // The operator's message can only be hidden here: the dialog offers no "for all".
        longPress("ответ оператора")
        see("🗑  Удалить").performClick()
        see("У собеседника оно останется — чужое стереть нельзя")
        assertTrue(compose.onAllNodesWithText("Удалить у всех").fetchSemanticsNodes().isEmpty())
        see("Отмена").performClick()
        see("ответ оператора")
    }

    @Test(timeout = 120_000)
    fun aNewMessageScrollsTheChatDownWhileItSitsAtTheBottom() {
        val ticket = ticket("Лента")
        support()
        see("Лента").performClick()
        settle()
        // Each new message must come into view before the next is sent, so a chat that stopped
        // following the bottom would time out here.
        for (i in 1..20) {
            repo.sendText(ticket.id, "сообщение $i")
            // A bubble grows in: it counts once it shows on the screen.
            until { runCatching { compose.onNodeWithText("сообщение $i").assertIsDisplayed() }.getOrNull() }
        }
    }

    @Test(timeout = 120_000)
    fun anOpenChatClosesWhenItsTicketIsDeletedElsewhere() {
        val ticket = ticket("Удалят")
        support()
        see("Удалят").performClick()
        see("Тикет №${ticket.id} · Удалят")
        runBlocking { operator.deleteTicket(ticket.id) }
        // The chat refreshes the list every 4 s; a ticket gone from it closes the chat.
        step(4_000)
        see("ЗДЕСЬ ПОЯВЯТСЯ ВАШИ ОБРАЩЕНИЯ")
        // The closing is announced with a toast, which Robolectric records.
        assertEquals("Обращение удалено", ShadowToast.getTextOfLatestToast())
    }

    @Test(timeout = 120_000)
    fun aFailedSendIsRetriedFromItsFooter() {
        val ticket = ticket("Сбой")
        // Every /messages request answers 503, while other requests still reach the helpdesk
        // handler.
        hosts.serve(Helpdesk.HOST) { exchange ->
            if (exchange.requestURI.path.endsWith("/messages")) Hosts.send(exchange, 503, "{\"detail\":\"down\"}")
            else helpdesk.handle(exchange)
        }
        support()
        see("Сбой").performClick()
        see("Тикет №${ticket.id} · Сбой")
        type("Ещё раз")
        see("➤").performClick()
        see("не отправлено · повторить", substring = true)
        // The normal handler is restored before the retry footer is tapped.
        hosts.serve(Helpdesk.HOST, helpdesk)
        see("не отправлено · повторить", substring = true).performClick()
        gone("не отправлено · повторить", substring = true)
        until { mine(ticket).singleOrNull { it.id > 0 } }
        // The failed attempt left nothing on the server: after the retry there is exactly one
        // message.
        assertEquals(1, runBlocking { operator.messages(ticket.id, 0, 0, null) }.messages.size)
    }

    @Test(timeout = 120_000)
    fun aTicketIsDeletedForAllOrHiddenFromTheList() {
        val gone = ticket("Первое обращение")
        val hidden = ticket("Второе обращение")
        support()
        longPress("Первое обращение")
        // The long press opens a confirmation that names the ticket number.
        see("Удалить обращение №${gone.id}?")
        see("Удалить у всех").performClick()
        gone("Первое обращение")
        longPress("Второе обращение")
        see("Удалить только у себя").performClick()
        gone("Второе обращение")
        see("ЗДЕСЬ ПОЯВЯТСЯ ВАШИ ОБРАЩЕНИЯ")
        // Only the hidden ticket remains on the server; the other was deleted there too.
        assertEquals(listOf(hidden.id), runBlocking { operator.tickets() }.tickets.map { it.id })
    }

    @Test(timeout = 120_000)
    fun editsTheOwnNicknameUntilTheOperatorLocksIt() {
        support()
        // Tapping the header opens the profile dialog.
        see("ПОДДЕРЖКА").performClick()
        see("ПРОФИЛЬ")
        type("Аня")
        see("[ СОХРАНИТЬ ]").performClick()
        gone("ПРОФИЛЬ")
        see("Аня")
        assertEquals("Аня", runBlocking { operator.profiles(listOf(DEVICE)) }.getValue(DEVICE).nick)

        // Once the operator locks the profile, a save is refused with a notice and the dialog
        // stays open. all is used because the notice may appear in more than one node.
        runBlocking { operator.moderateProfile(DEVICE, lock = true) }
        see("Аня").performClick()
        type(replace = true, text = "Другое")
        see("[ СОХРАНИТЬ ]").performClick()
        see("Оператор заблокировал изменение вашего профиля", all = true)
        see("ПРОФИЛЬ")
        // The server still holds the first nickname.
        assertEquals("Аня", runBlocking { operator.profiles(listOf(DEVICE)) }.getValue(DEVICE).nick)
    }

    @Test(timeout = 120_000)
    fun aSentPhotoOpensInTheViewer() {
        val ticket = ticket("Фото")
        // An 8 by 8 pixel JPEG in the cache directory serves as the photo.
        val photo = File(app.cacheDir, "cat.jpg").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Sent straight through the repository with a caption, then waited on until the server
        // gives it an id.
        runBlocking { repo.sendPhotos(ticket.id, listOf(photo), "котик", true) }
        until { mine(ticket).singleOrNull { it.id > 0 && it.kind == MessageKind.PHOTO } }
        val activity = support()
        see("Фото").performClick()
        see("котик")
        // The picture is the bubble's one clickable part without text.
        until { compose.onAllNodes(textless).fetchSemanticsNodes().singleOrNull() }
        compose.onNode(textless).performClick()
        see("1 / 1")
        see("cat.jpg")
        // Saving to a place that can't be written (no such documents app) leaves the viewer as it was.
        see("Сохранить").performClick()
        // The save button starts an activity for a result, and the test answers it with a document
        // uri.
        val save = until { shadowOf(activity).nextStartedActivityForResult }
        Packages.result(activity, save.intent, "content://gone.documents/document/cat.jpg")
        // These steps let the failed write finish before the viewer is checked.
        repeat(10) { step() }
        see("cat.jpg")
        see("✕").performClick()
        gone("1 / 1")
        see("котик")
    }

    @Test(timeout = 120_000)
    fun theAttachSheetSendsAGalleryPhotoOnceAllowedAndACroppedCameraPicture() {
        val ticket = ticket("Снимки")
        val photo = File(app.cacheDir, "cat.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 90, it) }
        }
        // Registers the photo with a media provider under the authority media, so the gallery
        // sheet can list it.
        Robolectric.setupContentProvider(MediaFiles::class.java, "media").add(photo)
        val activity = support()
        see("Снимки").performClick()
        settle()
        see("+").performClick()
        // One dialog answers both: photos and videos.
        until { Packages.answer(activity, listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO), true) }
        until { compose.onAllNodes(textless).fetchSemanticsNodes().singleOrNull() }
        compose.onNode(textless).performClick()
        see("ДАЛЕЕ ➤").performClick()
        see("➤").performClick()
        until { mine(ticket).singleOrNull { it.id > 0 && it.kind == MessageKind.PHOTO } }

        see("+").performClick()
        see("📷  Камера").performClick()
        // Waits for the camera capture intent in particular, skipping any other started activity.
        val camera = until { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE } }
        // The camera result hands back the PNG's file uri.
        Packages.result(activity, camera.intent, Uri.fromFile(photo).toString())
        // The right edge dragged in over several moves from the canvas's middle crops about half away.
        see("⌗").performClick()
        Screens.press(compose.onNode(isRoot()))
        // A 175 px move followed by eight moves of -20 px leaves the pointer 15 px to the right of
        // where it was pressed.
        Screens.moveBy(compose, 175f, 0f)
        repeat(8) { Screens.moveBy(compose, -20f, 0f); step() }
        Screens.lift(compose)
        see("➤").performClick()
        val sent = until { mine(ticket).filter { it.id > 0 && it.kind == MessageKind.PHOTO }.takeIf { it.size == 2 } }
        // The crop keeps about half of the 8-pixel width, so 3 to 5 pixels.
        assertTrue(sent.last().attachments.single().width in 3..5)
    }

    @Test(timeout = 120_000)
    fun aReleasedMicSendsTheClipAndASlideToCancelDropsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ticket = ticket("Голос")
        support()
        see("Голос").performClick()
        // A short 20 px slide sends the clip; a 150 px slide cancels it, so the count stays at
        // one.
        record(slide = -20f)
        until { mine(ticket).singleOrNull { it.kind == MessageKind.VOICE && it.delivery == Delivery.SENT } }
        record(slide = -150f)
        repeat(20) { step() }
        assertEquals(1, mine(ticket).count { it.kind == MessageKind.VOICE })

        // ▶ (the clip's one clickable part without text) plays it to its end on Robolectric's clock.
        val played = ArrayList<ShadowMediaPlayer>()
        // Every MediaPlayer created from here on is collected, so the one the play button makes
        // can be watched.
        ShadowMediaPlayer.setCreateListener { _, player -> played += player }
        compose.onNode(textless).performClick()
        val player = until { played.singleOrNull()?.takeIf { it.state == ShadowMediaPlayer.State.STARTED } }
        // At least 700 ms, since shorter clips are not kept.
        assertTrue(player.mediaInfo.duration >= 700)
        // Advancing the main looper by the clip's duration lets the player run to its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.mediaInfo.duration.toLong()))
        until { player.takeIf { it.state == ShadowMediaPlayer.State.END } }
    }

    @Test(timeout = 120_000)
    fun aLockedRecordingGoesOnUntilItsSendButton() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ticket = ticket("Замок")
        support()
        see("Замок").performClick()
        // Slid up, the recording locks; the finger lets go and the recording goes on, a second here.
        Screens.press(see("🎙"))
        Screens.moveBy(compose, -10f, 0f)
        Screens.moveBy(compose, 0f, -100f)
        Screens.lift(compose)
        // Both a real second and a looper second pass, as in record.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(20) { step() }
        // The recording is still going, so nothing has been sent yet.
        assertTrue(mine(ticket).isEmpty())
        see("➤").performClick()
        // The microphone stand-in's recording is uploaded.
        until { mine(ticket).singleOrNull { it.kind == MessageKind.VOICE && it.delivery == Delivery.SENT } }
        repeat(20) { step() }
    }

    @Test(timeout = 120_000)
    fun aKeptClipKeepsItsWaveformWhenTheNextRecordingStarts() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recorder = VoiceRecorder(app)
        // Starting needs the RECORD_AUDIO permission granted above and a directory for the file.
        assertTrue(recorder.start(app.cacheDir))
        repeat(5) { recorder.sample() }
        // The 700 ms wait keeps the clip from being shorter than a kept clip must be, so stop
        // returns a clip.
        Thread.sleep(700)
        val kept = recorder.stop(keep = true)!!
        assertTrue(recorder.start(app.cacheDir))
        // The kept clip still holds its five samples after the recorder has started again.
        assertEquals(5, kept.waveform.size)
    }

    @Test(timeout = 120_000)
    fun aLostKeyOutranksTheWeakKeyAndARefusedTicketShowsTheServersReason() {
        // A key bundle made under another device identity: this device's key cannot open it.
        runBlocking {
            SupportRepository(app, SupportApi("elsewhere"), SupportStore(app), Profiles(app, operator), DEVICE,
                SupportCrypto.DeviceIdentity("M", "m", "d", "h", "arm64-v8a", DEVICE, "drm-1")).chatKey()
        }
        support()
        see("Ключ переписки не восстановился — старые сообщения прочитать не выйдет. Новые пойдут как обычно.")
        // With the lost-key banner shown, the weak-key banner is not.
        assertTrue(compose.onAllNodesWithText(WEAK).fetchSemanticsNodes().isEmpty())

        // Only ticket creation fails, with 429 and a detail text that the screen repeats.
        hosts.serve(Helpdesk.HOST) { exchange ->
            if (exchange.requestMethod == "POST" && exchange.requestURI.path.endsWith("/tickets")) {
                Hosts.send(exchange, 429, "{\"detail\":\"слишком часто\"}")
            } else helpdesk.handle(exchange)
        }
        see("+").performClick()
        see("[ СОЗДАТЬ ]").performClick()
        see("Обращение не создалось — слишком часто.")
        // The failed create adds nothing, so the list is still empty.
        see("ЗДЕСЬ ПОЯВЯТСЯ ВАШИ ОБРАЩЕНИЯ")
    }

    @Test(timeout = 120_000)
    fun operatorSetsStatusPriorityCategoryAndModeratesTheUser() {
        // Created as the user for DEVICE with LOW priority and the QUESTION category, so the later
        // changes stand out.
        val ticket = runBlocking { SupportApi("user-token").createTicket(DEVICE, "Оператору", TicketPriority.LOW, TicketCategory.QUESTION) }
        // An operator-side repository: the operator API, with an empty device id in place of a
        // user's.
        val desk = SupportRepository(app, operator, SupportStore(app), Profiles(app, operator), "",
            SupportCrypto.DeviceIdentity("M", "m", "d", "h", "arm64-v8a", "", "drm-op"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A bare activity hosts the screen content directly; the open ticket is held in state, and
        // AnimatedContent switches on its id.
        activity.setContent {
            val open = remember { mutableStateOf<Ticket?>(null) }
            val content = remember {
                // The lastError, keyLost and weakKey flows are passed as snapshots of their
                // current values.
                SupportScreenContent(desk, open, {}, desk.lastError.asState(), desk.keyLost.asState(), desk.weakKey.asState(), mutableStateOf(false))
            }
            CompositionLocalProvider(LocalChatColors provides ChatColors.dark()) {
                AnimatedContent(open.value, contentKey = { it?.id }) { content(this, it) }
            }
        }
        see("РАБОЧЕЕ МЕСТО · ОЧЕРЕДЬ ОПЕРАТОРА")
        see("Оператору").performClick()
        see("Тикет №${ticket.id} · Оператору")
        settle()

        see("ЗАКРЫТ").performClick()
        // The status change is confirmed by polling the server until the ticket reads CLOSED.
        until { serverTicket(ticket).takeIf { it.status == TicketStatus.CLOSED } }
        see("ЗАКРЫТ", all = true)

        see("[ ИЗМЕНИТЬ ]").performClick()
        see("КАТЕГОРИЯ И ПРИОРИТЕТ")
        see("СРОЧНО").performClick()
        see("ВЫЛЕТ").performClick()
        see("[ СОХРАНИТЬ ]").performClick()
        gone("КАТЕГОРИЯ И ПРИОРИТЕТ")
        until { serverTicket(ticket).takeIf { it.priority == TicketPriority.CRITICAL && it.category == TicketCategory.CRASH } }

        see("?").performClick()
        see("ПРОФИЛЬ ПОЛЬЗОВАТЕЛЯ")
        type("Участник 7")
        see("Сменить ник").performClick()
        see("Готово")
        see("Заблокировать профиль").performClick()
        // The lock is polled for on the server, and then the nickname set just before is checked.
        until { runBlocking { operator.profiles(listOf(DEVICE)) }[DEVICE]?.takeIf { it.locked } }
        assertEquals("Участник 7", runBlocking { operator.profiles(listOf(DEVICE)) }.getValue(DEVICE).nick)
    }

    /** openHelpdesk through the Bridge, then the activity it asked for, started as the system does. */
    private fun openHelpdesk(): Activity {
        val main = WebLayer.launch()
        val web = WebLayer(main.get().bridge)
        assertTrue(web.call("MonitorLink", "openHelpdesk", "{}").has("resolve"))
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SupportActivity::class.java, intent).setup().get()
    }

    /**
     * Starts SupportActivity with no intent, as a plain launch.
     */
    private fun support(): Activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()

    /**
     * Calls SupportHub.prepare on each access rather than keeping a reference.
     */
    private val repo: SupportRepository get() = SupportHub.prepare(app)

    /**
     * Creates a ticket as the user with MEDIUM priority and no category; a null result fails the
     * test at once.
     */
    private fun ticket(subject: String): Ticket = runBlocking { repo.createTicket(subject, TicketPriority.MEDIUM, null)!! }

    /**
     * The repository's local messages for the ticket, or an empty list when it has none yet.
     */
    private fun mine(ticket: Ticket): List<Message> = repo.messages.value[ticket.id].orEmpty()

    /**
     * Reads the ticket from the operator's list, and fails unless exactly one ticket has that id.
     */
    private fun serverTicket(ticket: Ticket) = runBlocking { operator.tickets() }.tickets.single { it.id == ticket.id }

    /** The operator's reply from the console, encrypted for the ticket's user. */
    private fun reply(ticket: Ticket, text: String) {
        // The repository's chat key is set up before the console replies.
        runBlocking { repo.chatKey() }
        console.reply(ticket.id, text)
    }

    /** Types into the text field that came last (a dialog's, over the chat's input). */
    private fun type(text: String, replace: Boolean = false) {
        // Waits until at least one text field exists, then takes the last one in the unmerged
        // tree.
        until { compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().lastOrNull() }
        val field = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast()
        if (replace) field.performTextReplacement(text) else field.performTextInput(text)
    }

    /** Long-presses the text's node as the start's hold does, past the long-press time on the test's clock. */
    private fun longPress(text: String) {
        // A running cross-fade is allowed to finish first, so the press lands on a settled node.
        settle()
        Screens.press(see(text))
        // 700 ms on the test clock passes the long-press time before the finger lifts.
        step(700)
        Screens.lift(compose)
    }

    /** Holds the mic, drags it by [slide] px to the side, keeps it a second, and lets go. */
    private fun record(slide: Float) {
        Screens.press(see("🎙"))
        Screens.moveBy(compose, -10f, 0f)
        // Together the two moves shift the pointer by slide: for a slide of -20, the moves are -10
        // and then another -10.
        Screens.moveBy(compose, slide + 10f, 0f)
        repeat(3) { step() }
        // A clip shorter than 0.7 s is dropped whatever the gesture: hold it a second.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Screens.lift(compose)
        step()
    }

    /** A clickable element that shows no text (a photo, ▶). */
    private val textless = hasClickAction() and !hasText("", substring = true)

    /**
     * Copies only the flow's current value; later emissions do not update the returned state.
     */
    private fun <T> kotlinx.coroutines.flow.StateFlow<T>.asState() = mutableStateOf(value)

    /** Lets a screen switch's cross-fade end. */
    private fun settle() = repeat(6) { step() }

    /** Moves the clock a little while the repository's IO threads work. */
    private fun step(ms: Long = 100) {
        // Runs queued main-looper work, then moves the Compose clock by ms, then sleeps 20 ms of
        // real time for background threads.
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(ms)
        Thread.sleep(20)
    }

    /**
     * Polls check up to 400 times with a 50 ms step between tries, about 20 s of Compose clock,
     * and returns the first non-null result. If a final try still fails, the error dumps the
     * semantics tree of every root.
     */
    private fun <T : Any> until(check: () -> T?): T {
        repeat(400) {
            check()?.let { return it }
            step(50)
        }
        return check() ?: throw AssertionError("not reached in time:\n" +
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(isRoot())[it].printToString() })
    }

    /** The node with this text (or, with [all], the first of several), waited for. */
    private fun see(text: String, substring: Boolean = false, all: Boolean = false): SemanticsNodeInteraction {
        // The step first lets the action just taken show on screen before searching.
        step()
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().takeIf { it.isNotEmpty() } }
        // Without all, onNodeWithText fails when used if more than one node matches.
        return if (all) compose.onAllNodesWithText(text, substring)[0] else compose.onNodeWithText(text, substring)
    }

    private fun gone(text: String, substring: Boolean = false) {
        step()
        // Waits until no node shows the text; a node that stays makes until time out.
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().takeIf { it.isEmpty() } }
    }

    companion object {
        /**
         * Set as ANDROID_ID in start and used as the user's id with the operator API.
         */
        const val DEVICE = "5f3a9c21e0b4d7aa"
        /**
         * Weak-key banner text; tests check both that it appears and that it is absent.
         */
        const val WEAK = "На этом устройстве нет DRM-идентификатора: шифрование работает, но слабее обычного."
    }
}
