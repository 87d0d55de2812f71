/*
 * Emits one lazy-list row per message, keyed by id, with a date header where the day changes. Row
 * callbacks write back into the caller's state holders for the menu, selection and photo viewer.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportRepository

internal fun LazyListScope.ChatItemContent(
    items: List<Message>,
    messages: List<Message>,
    own: Sender,
    reveal: RevealRegistry,
    repo: SupportRepository,
    playback: VoicePlaybackState,
    photos: List<Message>,
    menuFor: MutableState<Message?>,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    viewerAt: MutableState<Int?>,
) {
    itemsIndexed(
        items = items,
        key = { _, m -> m.id },
        contentType = { _, _ -> null },
    ) { i, m ->
        val prev = messages.getOrNull(i - 1)
        // Date header before the first message of each day
        if (prev == null || !sameDay(prev.sentAt, m.sentAt)) {
            DateSeparator(m.sentAt)
        }
        // onToggle is remembered once but reads selectedIds.value on each call, so it toggles
        // against the current set. onOpenPhoto sets viewerAt to -1 when the message is not in
        // photos.
        MessageRow(
            message = m,
            mine = m.sender == own,
            reveal = reveal,
            repo = repo,
            playback = playback,
            onMenu = remember(m) { { menuFor.value = m } },
            selecting = selecting.value,
            selectedIds = selectedIds.value,
            onToggle = remember {
                { id: String ->
                    selectedIds.value =
                        if (id in selectedIds.value) selectedIds.value - id else selectedIds.value + id
                }
            },
            onOpenPhoto = remember(photos) { { msg: Message -> viewerAt.value = photos.indexOf(msg) } },
        )
    }
}
