/*
 * Adapts a stop callback into a Compose dispose result, so it runs on disposal.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.DisposableEffectResult

internal class StopOnDispose(private val stop: () -> Unit) : DisposableEffectResult {
    override fun dispose() { stop() }
}
