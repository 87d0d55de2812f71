package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.Ticket

// Click handler that opens the given ticket.
internal fun openTicketAction(onOpen: (Ticket) -> Unit, ticket: Ticket): () -> Unit = { onOpen(ticket) }
