/*
 * Sends a GET with URL-encoded query values (keys are left as given) and returns the checked JSON
 * response, adding no question mark when params is empty.
 */
package com.tordato.helpdesk.support

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SupportApi.get(path: String, params: Map<String, String>, timeout: Int): JSONObject = withContext(Dispatchers.IO) {
    val q = params.entries.joinToString("&") { "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
    val conn = open(if (q.isEmpty()) path else "$path?$q", "GET", timeout)
    conn.checked()
}
