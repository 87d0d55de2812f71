/*
 * The operator's console, the helpdesk server's other side, for the start ("reply <ticket> <text>")
 * and the tests: it publishes an operator key when made, and replies in a ticket as the console
 * does, with the app's own SupportApi (the stand-in's operator token) and SupportCrypto.
 */
package com.belvalor.pcmonitor

import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.SupportApi
import com.tordato.helpdesk.support.SupportCrypto
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import standin.Helpdesk

class Operator(helpdesk: Helpdesk) {
    val api = SupportApi("console", helpdesk.operatorToken())
    val key = SupportCrypto.generateKeyPair()
    /** The operator's last message number in each ticket. */
    private val seqs = HashMap<Long, Long>()

    init {
        runBlocking { api.publishOperatorKey(key.publicKey, "", "") }
    }

    /** Sends [text] in ticket [ticketId], encrypted for the ticket's user. */
    fun reply(ticketId: Long, text: String) = runBlocking {
        val user = api.tickets().tickets.singleOrNull { it.id == ticketId }?.androidId
            ?: throw IllegalArgumentException("No ticket №$ticketId")
        val root = SupportCrypto.rootSecret(key.privateKey, api.keyBundle(user).chatPk!!)
        val payload = JSONObject().put("text", text).toString().toByteArray()
        val seq = seqs.merge(ticketId, 1L, Long::plus)!!
        api.send(user, ticketId, "op-$ticketId-$seq", seq, MessageKind.TEXT,
            SupportCrypto.encrypt(root, ticketId, "operator", seq, payload), emptyList())
    }
}
