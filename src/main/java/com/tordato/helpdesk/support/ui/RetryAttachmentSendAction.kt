/*
 * Binds a retried upload of one message's attachment to a coroutine scope and the shared busy,
 * sending and error holders. The call to retryAttachmentSend waits until this object is invoked.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.SupportRepository
import kotlinx.coroutines.CoroutineScope

class RetryAttachmentSendAction(
  val scope: CoroutineScope,
  val busy: MutableState<*>,
  val sending: MutableState<*>,
  val repo: SupportRepository,
  val message: Message,
  val attachment: Attachment,
  val error: MutableState<*>
) : Function0<Any?> {
  /**
   * Argument order differs from the constructor: here the message comes before the attachment.
   */
  override fun invoke(): Any? {
    return retryAttachmentSend(scope, busy, sending, repo, message, attachment, error)
  }
}
