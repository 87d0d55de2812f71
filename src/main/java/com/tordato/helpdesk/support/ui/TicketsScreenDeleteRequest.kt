package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Ticket

// Click handler that marks the given ticket as the deletion target.
internal fun deleteRequestAction(ticketToDelete: MutableState<Ticket?>, ticket: Ticket): () -> Unit = {
    ticketToDelete.value = ticket
}
