/*
 * Sets a moderated nickname from the input field.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.SupportRepository

internal suspend fun moderateNickname(repo: SupportRepository, androidId: String, nick: MutableState<String>): Boolean {
    val newName = nick.value.trim()
    val ok = repo.moderateProfile(androidId, nickname = newName)
    // The field is cleared only on success, so failed text stays for another try.
    if (ok) nick.value = ""
    return ok
}
