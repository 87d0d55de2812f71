/*
 * When run as a suspending block, asks the repository to delete one captured message for all
 * participants.
 */
package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.SupportRepository
import kotlinx.coroutines.CoroutineScope

internal class DeleteMessageForAllAction(
  private val repo: SupportRepository,
  private val message: Message
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the repository call returns, and any exception it throws propagates to the
    // calling coroutine.
    repo.deleteMessageForAll(message)
  }
}
