/*
 * Packs the chat screen's inputs into one object that can be called later with a Composer and a
 * change mask. When called, it hands every captured value to chatScreenContent.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.Composer
import com.tordato.helpdesk.support.Profile
import com.tordato.helpdesk.support.Ticket

class ChatScreenContent(
  val ticket: Ticket,
  val isOperator: Boolean,
  val presenceLine: String,
  val profile: Profile,
  val onBack: Function0<*>,
  val subject: String,
  val canReply: Boolean,
  val canSend: Boolean,
  val onMenu: Function0<*>,
  val onSend: Function1<*, *>,
  val onAttachFile: Function0<*>,
  val onVoice: Function0<*>,
  val listEmpty: Boolean,
  val listCount: Int,
  val onRetry: Function0<*>,
  val onCopyMessagesForOperator: Function0<*>,
  val changedFlags: Int,
  val defaultFlags: Int
) : Function2<Composer, Int, Any?> {
  /**
   * Passes the captured fields in constructor order to chatScreenContent, then the composer and
   * the caller's live changed mask, and returns its result unchanged. The two stored flag ints
   * travel alongside that mask and do not replace it.
   */
  override fun invoke(composer: Composer, changed: Int): Any? {
    return chatScreenContent(
      ticket, isOperator, presenceLine, profile, onBack, subject, canReply, canSend, onMenu,
      onSend, onAttachFile, onVoice, listEmpty, listCount, onRetry, onCopyMessagesForOperator,
      changedFlags, defaultFlags, composer, changed)
  }
}
