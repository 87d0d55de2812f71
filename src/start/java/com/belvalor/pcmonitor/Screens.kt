/*
 * For the start: opens the activity that a plugin call asked the system for (MonitorLink.
 * openHelpdesk's SupportActivity), lets its Compose screen settle, and reads back the texts the
 * screen shows, in layout order. Compose runs on the start's test clock, which moves here only,
 * so the screens' endless animations cannot keep Robolectric's looper busy.
 */
package com.belvalor.pcmonitor

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

object Screens {
    /** Starts the activity that [from] asked for, if any, and returns {activity, screen: [texts]}. */
    @JvmStatic
    fun openStarted(from: Activity, compose: ComposeTestRule, settleMillis: Long): JSONObject? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        val name = intent.component?.className ?: return null
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        val end = System.currentTimeMillis() + settleMillis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts)
        return JSONObject().put("activity", name).put("screen", JSONArray(texts))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
