/*
 * Draws the ticket list's header: the user's avatar, a title with a status line, and an optional
 * create button. Tapping the avatar sets the shared editingProfile state to true and leaves the
 * response to the caller. The status line depends on operatorMode: operators see a count of
 * tickets waiting for their reply, while other users see the operator's presence.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Presence
import com.tordato.helpdesk.support.Profile
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket

@Composable
internal fun ColumnScope.TicketsHeader(
    repo: SupportRepository,
    profiles: Map<String, Profile>,
    operatorMode: Boolean,
    tickets: List<Ticket>,
    presence: Presence,
    onCreate: (() -> Unit)?,
    editingProfile: MutableState<Boolean>,
    title: String,
    colors: ChatColors,
) {
    val myProfile = profiles[repo.myWho]
    // The letter handed to AvatarCircle along with the profile depends only on operatorMode.
    val myNameInitial = if (operatorMode) "О" else "Я"
    AvatarCircle(myProfile, myNameInitial, 44.dp, Modifier.clickable { editingProfile.value = true })
    Column(Modifier.weight(1f)) {
        Text(
            text = title,
            color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Inter,
        )
        // Own nick (if set) prefixes the status line.
        val nick = profiles[repo.myWho]?.nick?.takeIf { it.isNotBlank() }
        // A nick of "Max" gives the prefix "Max · "; a missing or blank nick gives no prefix.
        val nickPrefix = if (nick != null) "$nick · " else ""
        // In operator mode, presence is ignored and only tickets with unreadOperator above zero
        // are counted, so counts of 2, 0 and 1 give "2 требуют ответа".
        val subtitle = if (operatorMode)
            "${tickets.count { it.unreadOperator > 0 }} требуют ответа"
        else if (presence.online) "оператор в сети"
        else "оператор был " + formatLastSeen(presence.lastSeen)
        // The online colour applies only to a non-operator viewer while the operator is online;
        // every other case uses textDim.
        Text(
            text = nickPrefix + subtitle,
            color = if (presence.online && !operatorMode) colors.online else colors.textDim,
            fontSize = 12.sp, fontFamily = Inter,
        )
    }
    // A null onCreate leaves the create button out entirely.
    if (onCreate != null) {
        Text(
            text = "+ НОВОЕ",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(colors.accent)
                .clickable(onClick = onCreate)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = colors.background, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = Inter,
        )
    }
}
