/*
 * For the start: opens an activity that the app asked the system for (MonitorLink.openHelpdesk's
 * SupportActivity), lets its Compose screen settle, and reads back the texts the screen shows, in
 * layout order, with a placeholder (▣1, ▣2, ...) for each element that can be touched and shows no
 * text (a photo); taps, holds, moves a held finger, types into and presses back on the open screen
 * as a user does. Compose runs on the start's test clock, which moves here only, so the screens'
 * endless animations cannot keep Robolectric's looper busy.
 */
package com.belvalor.pcmonitor

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

object Screens {
    /** The screens opened, the top one last: a screen opened over another covers it, as the system's stack does. */
    private val opened = ArrayList<ActivityController<Activity>>()
    private val open: ActivityController<Activity>? get() = opened.lastOrNull()
    /** The texts last printed, and when the screen's clock last moved (wall clock, ms). */
    private var printed: JSONObject? = null
    private var moved = 0L
    /** The semantics id of the root that a held finger is down on, or null. */
    private var held: Int? = null

    /** Starts the activity that [intent] names, over the open one, and returns {activity, screen: [texts]}. */
    @JvmStatic
    fun open(intent: Intent, compose: ComposeTestRule, settleMillis: Long): JSONObject {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        open?.pause()?.stop()
        opened += Robolectric.buildActivity(type, intent).setup()
        return shown(compose, settleMillis)
    }

    /** Whether a screen is open (started and not finished). */
    @JvmStatic
    fun isOpen(): Boolean = open?.get()?.isFinishing == false

    /** The open screen's activity, or null. */
    @JvmStatic
    fun activity(): Activity? = open?.get()?.takeIf { !it.isFinishing }

    /** Clicks the element of the open screen that shows [text] (or placeholder ▣n); null when none does. */
    @JvmStatic
    fun tap(text: String, compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        val node = find(text, compose) ?: return null
        // An element with a click action gets it as a user's tap does, also where it lies below
        // the visible part of a list; another (a gesture) is touched at its centre.
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) {
            node.performSemanticsAction(SemanticsActions.OnClick)
        } else {
            node.performClick()
        }
        return shown(compose, settleMillis)
    }

    /**
     * Long-presses the element that shows [text] (or placeholder ▣n, or with no text the middle of
     * the screen, where the photo editor's canvas lies), or puts a finger down on it and keeps it
     * down; null when nothing shows that text.
     */
    @JvmStatic
    fun hold(text: String, compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        press(find(text, compose) ?: return null)
        return shown(compose, settleMillis)
    }

    /** Moves the held finger by [dx], [dy] px; null when no finger is down. */
    @JvmStatic
    fun move(dx: Float, dy: Float, compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        if (held == null) return null
        moveBy(compose, dx, dy)
        return shown(compose, settleMillis)
    }

    /** Lifts the held finger; null when no finger is down. */
    @JvmStatic
    fun release(compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        if (held == null) return null
        lift(compose)
        return shown(compose, settleMillis)
    }

    /** A long press where [node] has one, else a finger put down on its centre and kept down. */
    @JvmStatic
    fun press(node: SemanticsNodeInteraction) {
        val semantics = node.fetchSemanticsNode()
        if (SemanticsActions.OnLongClick in semantics.config) {
            node.performSemanticsAction(SemanticsActions.OnLongClick)
        } else {
            node.performTouchInput { down(center) }
            held = generateSequence(semantics) { it.parent }.last().id
        }
    }

    /** Moves the finger that [press] put down by [dx], [dy] px. */
    @JvmStatic
    fun moveBy(compose: ComposeTestRule, dx: Float, dy: Float) {
        heldRoot(compose).performTouchInput { moveBy(Offset(dx, dy)) }
    }

    /** Lifts the finger that [press] put down, if any. */
    @JvmStatic
    fun lift(compose: ComposeTestRule) {
        if (held == null) return
        val root = heldRoot(compose)
        held = null
        root.performTouchInput { up() }
    }

    private fun heldRoot(compose: ComposeTestRule): SemanticsNodeInteraction {
        val id = held
        return compose.onNode(SemanticsMatcher("root $id") { it.id == id })
    }

    /**
     * The open screen's element that shows [text] (the first, in screen order), or the placeholder
     * ▣n's, or with no text the screen's own root; null when none does.
     */
    private fun find(text: String, compose: ComposeTestRule): SemanticsNodeInteraction? {
        val marked = ArrayList<SemanticsNode>()
        val roots = roots(compose)
        val mark = Regex("▣(\\d+)").matchEntire(text)
        val node = when {
            text.isEmpty() -> roots.firstOrNull()
            mark != null -> marked.also { list -> roots.forEach { texts(it, list) } }.getOrNull(mark.groupValues[1].toInt() - 1)
            else -> roots.firstNotNullOfOrNull { root -> nodes(root).firstOrNull { text in own(it) } }
        } ?: return null
        return compose.onNode(SemanticsMatcher(text) { it.id == node.id })
    }

    private fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)

    /** The roots (window, dialogs) of the open screen's activity, not those of a screen it covers. */
    private fun roots(compose: ComposeTestRule): List<SemanticsNode> = compose.onAllNodes(isRoot()).fetchSemanticsNodes().filter {
        var context = (it.root as? View)?.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        context === open?.get()
    }

    /**
     * Moves the open screen's clock with the wall clock, as a device's frames do, and returns the
     * screen's texts when they changed since they were last printed (a reply came in), else null.
     */
    @JvmStatic
    fun step(compose: ComposeTestRule): JSONObject? {
        if (!isOpen()) return null
        val now = System.currentTimeMillis()
        if (now - moved < 100) return null
        compose.mainClock.advanceTimeBy(minOf(now - moved, 1000))
        moved = now
        val line = texts(compose)
        return if (line.toString() == printed.toString()) null else line.also { printed = it }
    }

    /** Types [text] into the focused text field of the open screen; null when no field has focus. */
    @JvmStatic
    fun type(text: String, compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        val fields = compose.onAllNodes(isFocused() and hasSetTextAction())
        if (fields.fetchSemanticsNodes().isEmpty()) return null
        fields[0].performTextInput(text)
        return shown(compose, settleMillis)
    }

    /** Presses back on the open screen. */
    @JvmStatic
    fun back(compose: ComposeTestRule, settleMillis: Long): JSONObject {
        pressBack(open!!.get())
        return shown(compose, settleMillis)
    }

    /** Presses the back key on [activity], as a user does. */
    @JvmStatic
    fun pressBack(activity: Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Lets the open screen settle, then {activity, screen: [texts]}, or {activity, finished: true}. */
    private fun shown(compose: ComposeTestRule, settleMillis: Long): JSONObject {
        val end = System.currentTimeMillis() + settleMillis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
        moved = System.currentTimeMillis()
        return texts(compose).also { printed = it }
    }

    private fun texts(compose: ComposeTestRule): JSONObject {
        val activity = open!!.get()
        val line = JSONObject().put("activity", activity.javaClass.name)
        if (activity.isFinishing) {
            opened.removeAt(opened.lastIndex).pause().stop().destroy()
            open?.restart()?.resume() // the screen below shows again
            return line.put("finished", true)
        }
        val marked = ArrayList<SemanticsNode>()
        return line.put("screen", JSONArray(roots(compose).flatMap { texts(it, marked) }))
    }

    /** The texts that [node] and the nodes below it show; an element that can be touched and shows none is ▣n. */
    private fun texts(node: SemanticsNode, marked: MutableList<SemanticsNode>): List<String> {
        if (!shows(node) && (SemanticsActions.OnClick in node.config || SemanticsActions.OnLongClick in node.config ||
                SemanticsProperties.ContentDescription in node.config)) {
            marked += node
            return listOf("▣${marked.size}")
        }
        return own(node) + node.children.flatMap { texts(it, marked) }
    }

    private fun own(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })

    private fun shows(node: SemanticsNode): Boolean = own(node).isNotEmpty() || node.children.any(::shows)
}
