/*
 * Suspends while the repository creates a ticket from the given subject, priority and category,
 * then stores the result in the shared open state, which switches the support screen to that
 * ticket's chat.
 */
package com.tordato.helpdesk.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority

/**
 * Create a ticket and open its conversation.
 *
 * If creation fails nothing is opened.
 */
internal suspend fun createTicketAndOpen(
    repository: SupportRepository,
    subject: String,
    priority: TicketPriority,
    category: TicketCategory,
    open: MutableState<Ticket?>,
) {
    val ticket = repository.createTicket(
        subject = subject,
        priority = priority,
        category = category,
    )
    if (ticket != null) {
        open.value = ticket
    }
}
