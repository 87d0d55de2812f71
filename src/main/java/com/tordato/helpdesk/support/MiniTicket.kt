package com.tordato.helpdesk.support

/** A short summary of a ticket. */
data class MiniTicket(
    val id: Long,
    val subject: String,
    val status: TicketStatus,
    val category: TicketCategory?,
    val lastOperator: String?,
    val lastUser: String?,
    val unread: Int,
)
