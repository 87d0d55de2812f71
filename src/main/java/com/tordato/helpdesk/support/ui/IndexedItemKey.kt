/*
 * Turns an (index, message) key function into an index-only lookup over a fixed message list.
 */
package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.Message

internal class IndexedItemKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
