package com.tordato.helpdesk.support

/** One outbox entry as reported to the server (SupportApi.reportOutbox). */
data class OutboxReport(
    val clientId: String,
    val ticketId: Long,
    val androidId: String,
    val kind: String,
    val createdAt: Long,
    val attempts: Int,
    val state: String,
)
