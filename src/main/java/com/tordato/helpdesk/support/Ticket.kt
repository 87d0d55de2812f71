/*
 * One support ticket as the server lists it and the store mirrors it. Times are epoch seconds;
 * unreadUser and unreadOperator count the messages each side has not read yet.
 */
package com.tordato.helpdesk.support

/** Обращение в поддержку. */
data class Ticket(
    val id: Long,
    val androidId: String,
    val subject: String,
    val status: TicketStatus,
    val createdAt: Long,
    val lastMessageAt: Long,
    val unreadUser: Int,
    val unreadOperator: Int,
    val bytesTotal: Long,
    val purgeAt: Long,
    val purged: Boolean,
    val priority: TicketPriority,
    val category: TicketCategory?,
) {
    /** The profile key of the ticket's user: the device's androidId. */
    val who: String get() = androidId

    /** A chat whose stored bytes reach HEAVY_BYTES is shown as heavy. */
    val heavy: Boolean get() = bytesTotal >= HEAVY_BYTES

    companion object {
        const val HEAVY_BYTES = 50L * 1024 * 1024
    }
}
