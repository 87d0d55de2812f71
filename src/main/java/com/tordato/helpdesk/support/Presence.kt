package com.tordato.helpdesk.support

/** Whether the operator is online, and when it was last seen (epoch seconds). */
data class Presence(
    val online: Boolean,
    val lastSeen: Long,
)
