package com.tordato.helpdesk.support

/** A ticket together with whether it was deleted. */
data class Farewell(
    val ticket: MiniTicket,
    val deleted: Boolean,
)
