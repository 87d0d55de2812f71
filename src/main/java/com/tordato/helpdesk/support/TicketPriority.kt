/*
 * Maps ticket priority codes to priorities, each with a short title and the number of bars its
 * icon lights; unknown or empty codes become MEDIUM.
 */
package com.tordato.helpdesk.support

enum class TicketPriority(val code: String, val title: String, val level: Int) {
    LOW("low", "НИЗКИЙ", 1),
    MEDIUM("medium", "СРЕДНИЙ", 2),
    HIGH("high", "ВЫСОКИЙ", 3),
    CRITICAL("critical", "СРОЧНО", 4),
    UFO("ufo", "НЛО", 4);

    companion object {
        fun of(code: String?): TicketPriority = entries.firstOrNull { it.code == code } ?: MEDIUM
    }
}
