/*
 * For the start: opens an activity that the app asked the system for (MonitorLink.openHelpdesk's
 * SupportActivity), lets its Compose screen settle, and reads back the texts the screen shows, in
 * layout order; taps, types into and presses back on the open screen as a user does. Compose runs
 * on the start's test clock, which moves here only, so the screens' endless animations cannot keep
 * Robolectric's looper busy.
 */
package com.belvalor.pcmonitor

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

object Screens {
    private var open: ActivityController<Activity>? = null
    /** The texts last printed, and when the screen's clock last moved (wall clock, ms). */
    private var printed: JSONObject? = null
    private var moved = 0L

    /** Starts the activity that [intent] names and returns {activity, screen: [texts]}. */
    @JvmStatic
    fun open(intent: Intent, compose: ComposeTestRule, settleMillis: Long): JSONObject {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        open = Robolectric.buildActivity(type, intent).setup()
        return shown(compose, settleMillis)
    }

    /** Whether a screen is open (started and not finished). */
    @JvmStatic
    fun isOpen(): Boolean = open?.get()?.isFinishing == false

    /** Clicks the element of the open screen that shows [text]; null when none does. */
    @JvmStatic
    fun tap(text: String, compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        val nodes = compose.onAllNodes(hasText(text))
        if (nodes.fetchSemanticsNodes().isEmpty()) return null
        // An element with a click action gets it as a user's tap does, also where it lies below
        // the visible part of a list; another (a gesture) is touched at its centre.
        if (SemanticsActions.OnClick in nodes[0].fetchSemanticsNode().config) {
            nodes[0].performSemanticsAction(SemanticsActions.OnClick)
        } else {
            nodes[0].performClick()
        }
        return shown(compose, settleMillis)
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
            open!!.pause().stop().destroy()
            return line.put("finished", true)
        }
        return line.put("screen", JSONArray(compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts)))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            node.children.flatMap(::texts)
}
