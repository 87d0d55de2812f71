/*
 * The support screen that SupportActivity shows. It takes the application's repository from
 * SupportHub, provides the chat palette, and holds the two pieces of screen state: the open ticket
 * (null shows the list) and whether the create dialog is up. SupportScreenContent draws the list
 * or the chat, switched with a short cross-fade; a created ticket opens its chat at once.
 */
package com.tordato.helpdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.tordato.helpdesk.support.SupportHub
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.ui.ChatColors
import com.tordato.helpdesk.support.ui.LocalChatColors
import kotlinx.coroutines.launch

@Composable
fun SupportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { SupportHub.prepare(context) }
    val open = remember { mutableStateOf<Ticket?>(null) }
    val creating = remember { mutableStateOf(false) }
    val lastError = repository.lastError.collectAsState()
    val keyLost = repository.keyLost.collectAsState()
    val weakKey = repository.weakKey.collectAsState()
    val content = remember(repository, onBack) {
        SupportScreenContent(repository, open, onBack, lastError, keyLost, weakKey, creating)
    }
    val scope = rememberCoroutineScope()
    val colors = ChatColors.dark()
    // System back leaves an open chat for the list; on the list it closes the activity.
    BackHandler(enabled = open.value != null) { open.value = null }
    CompositionLocalProvider(LocalChatColors provides colors) {
        Box(Modifier.fillMaxSize().background(colors.background)) {
            AnimatedContent(
                targetState = open.value,
                transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
                contentKey = { it?.id },
                label = "support-screen",
            ) { ticket -> content(this, ticket) }
            if (creating.value) {
                CreateTicketDialog(onDismiss = { creating.value = false }) { subject, priority, category ->
                    creating.value = false
                    scope.launch { createTicketAndOpen(repository, subject, priority, category, open) }
                }
            }
        }
    }
}
