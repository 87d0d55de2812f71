/*
 * Index-to-content-type lookup that always returns null, so all messages share one content type.
 */
package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.Message

internal class IndexedItemContentType(private val items: List<Message>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
