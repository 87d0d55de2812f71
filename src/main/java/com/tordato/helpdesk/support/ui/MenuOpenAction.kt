/*
 * Opens the menu for one message by storing it in the shared menuFor state. Calling invoke and
 * calling open do the same thing.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Message

internal class MenuOpenAction(
  private val message: Message,
  private val menuFor: MutableState<Message?>
) : Function0<Unit> {
  override fun invoke() {
    open()
  }

  public fun open() {
    menuFor.value = message
  }
}
