/*
 * Wraps api.parseMessage as a function from JSON object to RawMessage.
 */
package com.tordato.helpdesk.support

internal class MessagesRowsMapper(private val api: SupportApi) : (org.json.JSONObject) -> SupportApi.RawMessage {
    override fun invoke(j: org.json.JSONObject): SupportApi.RawMessage = api.parseMessage(j)
}
