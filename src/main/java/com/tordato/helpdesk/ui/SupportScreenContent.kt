/*
 * Renders one state of the support screen: a chat for the given ticket, or a ticket list with
 * status banners and a back link when the ticket is null. The shared open state links the two
 * views. Tapping a ticket writes it into open, and the chat's back action sets open to null.
 * Pressing create clears the repository's last error and raises the creating flag. The lastError,
 * keyLost and weakKey states are only read, to decide which banners appear above the list.
 */
package com.tordato.helpdesk.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.ui.ChatScreen
import com.tordato.helpdesk.support.ui.TicketsScreen
import com.tordato.helpdesk.support.ui.inter

/**
 * Holds the repository and the states the screen reads or writes; open and creating change only
 * through user actions here, the other states only through their owners.
 */
internal class SupportScreenContent(
    private val repository: SupportRepository,
    private val open: MutableState<Ticket?>,
    private val onBack: () -> Unit,
    private val lastError: State<String?>,
    private val keyLost: State<Boolean>,
    private val weakKey: State<Boolean>,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        ticket: Ticket?,
    ) {
        // A non-null ticket means a conversation is shown, so the list, banners and back link are
        // not drawn at all in that case.
        if (ticket != null) {
            // The chat's onBack only nulls open and does not call the outer onBack, so leaving a
            // chat returns to the list rather than leaving support.
            ChatScreen(
                repo = repository,
                ticket = ticket,
                operator = repository.myWho == SupportRepository.OPERATOR_WHO,
                onBack = {
                    open.value = null
                },
                // Shown by the chat in operator mode only.
                onStatusChange = { repository.setStatus(ticket.id, it) },
                onPriorityCategoryChange = { priority, category -> repository.updateMeta(ticket.id, priority, category) },
            )
        } else {
            // Banners stack at the top, the weighted Box gives the list whatever height remains,
            // and the back link stays at the bottom.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // ── Inline banners ───────────────────────────────────
                lastError.value?.let { reason ->
                    Notice(
                        text = "Обращение не создалось — $reason.",
                        color = CrtRed,
                    )
                }
                // The lost-key notice takes precedence: when both flags are true only the red
                // lost-key banner shows and the weak-key warning is suppressed.
                if (keyLost.value) {
                    Notice(
                        text =
                            "Ключ переписки не восстановился — " +
                                "старые сообщения прочитать не выйдет. " +
                                "Новые пойдут как обычно.",
                        color = CrtRed,
                    )
                } else if (weakKey.value) {
                    // Dim amber marks the missing-identifier case as a warning, unlike the red
                    // used for failures above.
                    Notice(
                        text =
                            "На этом устройстве нет DRM-идентификатора: " +
                                "шифрование работает, но слабее обычного.",
                        color = PhosphorAmberDim,
                    )
                }

                // ── Ticket list takes the remaining height ───────────
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The list has no back control of its own: the link below serves that role.
                    // Clearing the error before setting creating keeps an earlier failure banner
                    // from showing during a new attempt.
                    TicketsScreen(
                        repository = repository,
                        operatorMode = repository.myWho == SupportRepository.OPERATOR_WHO,
                        title = "ПОДДЕРЖКА",
                        onOpen = { open.value = it },
                        onNewTicket = {
                            repository.clearError()
                            creating.value = true
                        },
                    )
                }

                // ── Back link under the list ─────────────────────────
                Text(
                    text = "◂ НАЗАД",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onBack)
                        .padding(16.dp),
                    color = PhosphorAmberDim,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
        }
    }
}
