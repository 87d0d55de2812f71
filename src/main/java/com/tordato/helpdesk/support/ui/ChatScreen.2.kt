/*
 * Renders a modal dialog over a dimmed full-screen backdrop, in which a ticket's priority and
 * category are edited in local Compose state and passed back only through onSave. The two
 * selectors write into that state. Cancelling or tapping the backdrop calls onDismiss and drops
 * the edits, while saving passes the current pair upward. The state is keyed on the ticket, so it
 * resets whenever the caller supplies a different ticket or new stored values.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority

// Ticket metadata dialog, where the user reviews and changes a ticket's priority and category.
@Composable
private fun TicketMetaDialog(
    ticket: Ticket,
    onDismiss: () -> Unit,
    onSave: (TicketPriority, TicketCategory) -> Unit,
) {
    val colors = LocalChatColors.current
    // Keying remember on the id and the stored priority discards an unsaved selection and reloads
    // it when either changes, so a dialog reused for another ticket never shows the previous
    // ticket's choice.
    var priority by remember(ticket.id, ticket.priority) { mutableStateOf(ticket.priority) }
    // A ticket with no category starts on QUESTION, so saving without touching the selector still
    // sends QUESTION rather than null.
    var category by remember(ticket.id, ticket.category) {
        mutableStateOf(ticket.category ?: TicketCategory.QUESTION)
    }
    // Color 0xCC000000 is black at alpha 204 of 255, about 80 percent opaque, and the whole
    // backdrop is clickable and dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // Remembered so the panel's click handler keeps one interaction source across
        // recompositions, and with indication null no ripple appears when the panel is tapped.
        val interactionSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .padding(18.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface)
                // Swallows clicks so they don't reach the dismissing backdrop.
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {},
                )
                .padding(16.dp),
        ) {
            Text("КАТЕГОРИЯ И ПРИОРИТЕТ", color = colors.accent, fontFamily = inter,
                fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            Text("Приоритет", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            // Choosing a value only updates local state, and nothing reaches the caller until save
            // is pressed.
            PrioritySelector(
                priority = priority,
                onSelect = { priority = it },
                colors = colors,
            )
            Spacer(Modifier.height(12.dp))
            Text("Категория", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            CategorySelector(
                category = category,
                onSelect = { category = it },
                colors = colors,
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Cancel behaves like a backdrop tap, so the local edits are discarded.
                Text(
                    text = "[ ОТМЕНА ]",
                    color = colors.textDim,
                    fontFamily = inter,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(8.dp),
                )
                Text(
                    text = "[ СОХРАНИТЬ ]",
                    color = colors.accent,
                    fontFamily = inter,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable {
                            // Sends the current local pair. The dialog does not call onDismiss
                            // itself, so whether it closes after saving depends on what onSave
                            // does.
                            onSave(priority, category)
                        }
                        .padding(8.dp),
                )
            }
        }
    }
}
