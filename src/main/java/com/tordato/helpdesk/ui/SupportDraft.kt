/*
 * Holds at most one pending support-ticket draft, which a later take consumes once. request
 * overwrites any unread draft, so only the latest one survives.
 */
package com.tordato.helpdesk.ui

import com.tordato.helpdesk.support.TicketCategory
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Brouillon de demande de support en attente : sujet pré-rempli
 * (et éventuellement une catégorie), consommé puis effacé via [take].
 */
object SupportDraft {
    data class Draft(val subject: String, val category: TicketCategory? = null)

    private val pending = MutableStateFlow<Draft?>(null)

    /**
     * An explicit null category gives a draft with no category.
     */
    fun request(subject: String, category: TicketCategory? = TicketCategory.QUESTION) {
        pending.value = Draft(subject, category)
    }

    /** Lit puis efface le brouillon en attente (one-shot). */
    fun take(): Draft? {
        // Returns null when nothing is pending or the draft was already taken.
        val d = pending.value
        pending.value = null
        return d
    }
}
