/*
 * Builds a chat message's long-press menu as a dimmed full-screen overlay, plus small helpers that
 * read the ticket dialog's selections. MessageMenu picks which rows to show from the message's
 * state, and each row is drawn by MenuRow with the shared chat font and its own color. The apply
 * helper reads both MutableState values only when it is called, so the confirm callback gets the
 * current choices.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority

/**
 * Reads the state when called, not when the dialog was built, so the latest selection is returned.
 */
private fun ticketMetaDialogPriority(state: MutableState<TicketPriority>) = state.value

private fun ticketMetaDialogCategory(state: MutableState<TicketCategory>) = state.value

// Passes the currently selected priority and category to the confirm callback.
private fun ticketMetaDialogApply(
    function: (TicketPriority, TicketCategory) -> Unit,
    state: MutableState<TicketPriority>,
    state1: MutableState<TicketCategory>
) {
    // Priority is passed first and category second, matching the callback's parameter order.
    function(ticketMetaDialogPriority(state), ticketMetaDialogCategory(state1))
}

@Composable
private fun MessageMenu(
    message: Message,
    isOwn: Boolean,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit
) {
    // Colors come from the composition local, so the menu follows whatever ChatColors the
    // surrounding screen provides.
    val colors: ChatColors = LocalChatColors.current
    // Dimmed full-screen backdrop; tapping it dismisses the menu.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color(0x99000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // Clipping comes before the surface background, so the background takes the rounded 14 dp
        // corners, and the card never grows past 260 dp wide.
        Column(
            modifier = Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(14.dp)).background(colors.surface).padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Copy appears only when there is text and the message is not deleted, so an empty or
            // deleted message shows only the delete row.
            if (message.text.isNotEmpty() && !message.deleted) {
                MenuRow(text = "⧉  Копировать текст", color = colors.text, onClick = onCopy)
            }
            MenuRow(text = "🗑  Удалить", color = colors.danger, onClick = onDelete)
        }
    }
}

@Composable
private fun MenuRow(text: String, color: Color, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded shape, and padding
    // after clickable makes the whole padded row tappable.
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        fontFamily = Inter,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    )
}
