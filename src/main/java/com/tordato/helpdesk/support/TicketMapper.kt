/*
 * Wraps api.parseTicket as a function from JSON object to Ticket.
 */
package com.tordato.helpdesk.support

internal class TicketMapper(private val api: SupportApi) : (org.json.JSONObject) -> Ticket {
    override fun invoke(j: org.json.JSONObject): Ticket = api.parseTicket(j)
}
