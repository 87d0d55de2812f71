package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import kotlinx.coroutines.CoroutineScope

// Coroutine body that deletes the ticket for all participants.
internal fun deleteForAllAction(repo: SupportRepository, ticket: Ticket): suspend CoroutineScope.() -> Unit = {
    repo.deleteTicket(ticket.id)
}
