/*
 * Captures everything one attachment action needs: the voice flag, play and open callbacks, the
 * file, the repository, the message and three state holders. When invoked with no arguments, it
 * runs attachmentSend with them.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.SupportRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope

class AttachmentSendAction(
  val isVoice: Boolean,
  val onPlay: Function0<*>,
  val file: File,
  val onOpenFile: Function1<*, *>,
  val attachment: Attachment,
  val scope: CoroutineScope,
  val busy: MutableState<*>,
  val sending: MutableState<*>,
  val repo: SupportRepository,
  val message: Message,
  val error: MutableState<*>
) : Function0<Any?> {
  /**
   * The busy, sending and error holders are the caller's own objects, so anything attachmentSend
   * writes to them is visible to the caller.
   */
  override fun invoke(): Any? {
    return attachmentSend(
      isVoice, onPlay, file, onOpenFile, attachment, scope, busy, sending, repo, message, error)
  }
}
