package com.tordato.helpdesk.support

/** A chat message. */
data class Message(
    val id: Long,
    val clientId: String,
    val ticketId: Long,
    val seq: Long,
    val sender: Sender,
    val kind: MessageKind,
    val text: String,
    val attachments: List<Attachment>,
    val sentAt: Long,
    val delivery: Delivery,
    val undecryptable: Boolean = false,
    val deleted: Boolean = false,
)
