/*
 * Bundles a ticket, a callback and three shared states into a no-argument function object that
 * passes them all to invokeSupportScreenAction.
 */
package com.tordato.helpdesk.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Ticket

class SupportScreenAction(
    private val ticket: Ticket?,
    private val callback: () -> Unit,
    private val state: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? =
        invokeSupportScreenAction(ticket, callback, state, state1, state2)
}
