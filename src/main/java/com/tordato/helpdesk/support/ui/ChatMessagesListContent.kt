/*
 * Keeps the message list, sender, repository, playback and four shared state holders, so that list
 * items can be built once a LazyListScope is supplied.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportRepository

class ChatMessagesListContent(
  val messages: List<*>,
  val sender: Sender,
  val revealState: RevealRegistry,
  val repo: SupportRepository,
  val voicePlayback: VoicePlaybackState,
  val listAttachments: List<*>,
  val menuFor: MutableState<*>,
  val selectedIds: MutableState<*>,
  val viewerAt: MutableState<*>,
  val selectionMode: MutableState<*>
) : Function1<LazyListScope, Any?> {
  /**
   * The scope goes last, after all the captured values. The holders are passed by reference, so
   * the caller sees any state they change.
   */
  override fun invoke(scope: LazyListScope): Any? {
    return chatMessagesList(
      messages, sender, revealState, repo, voicePlayback, listAttachments, menuFor, selectedIds,
      viewerAt, selectionMode, scope)
  }
}
