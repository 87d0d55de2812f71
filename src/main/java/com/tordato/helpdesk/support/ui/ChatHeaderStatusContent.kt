/*
 * Draws the one-line status under the chat header. It shows a typing label with animated dots
 * while the other side types, and the presence line otherwise. Colors come from the supplied
 * ChatColors, and operatorMode decides which side the text refers to.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatHeaderStatusContent(
  private val presenceLine: String,
  private val online: Boolean,
  private val operatorMode: Boolean,
  private val colors: ChatColors
) {
  @Composable
  operator fun invoke(
    animatedContentScope: AnimatedContentScope,
    counterpartyTyping: Boolean
  ) {
    // The label names the other side: an operator sees the user-typing text, and a user sees the
    // operator-typing text. The dots follow in the online color.
    if(counterpartyTyping) {
      Row(verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (operatorMode) "пользователь печатает" else "оператор печатает",
             color = colors.online, fontSize = 12.sp, fontFamily = Inter)
        TypingDots(colors.online)
      }
    } else {
      // The online color is used only when online is true and operatorMode is false, so an
      // operator always sees the presence line dimmed, even when the counterparty is online.
      Text(presenceLine, color = if (online && !operatorMode) colors.online else colors.textDim,
           fontSize = 12.sp, maxLines = 1, fontFamily = Inter)
    }
  }
}
