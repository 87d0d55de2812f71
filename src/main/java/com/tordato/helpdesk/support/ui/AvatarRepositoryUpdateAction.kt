/*
 * Wraps a call to launchRepositoryUpdate as a no-argument function object, so the call can be
 * passed wherever a plain function is expected.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.SupportRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor captures all eight arguments, and each invoke reuses the same captured values.
 */
class AvatarRepositoryUpdateAction(private val scope: CoroutineScope, private val firstState: MutableState<*>, private val secondState: MutableState<*>, private val repository: SupportRepository, private val callback: () -> Unit, private val thirdState: MutableState<*>, private val fourthState: MutableState<*>, private val fifthState: MutableState<*>) : Function0<Any?> {
    override fun invoke(): Any? {
        // The arguments go out in constructor order, and the result is returned unchanged.
        return launchRepositoryUpdate(this.scope, this.firstState, this.secondState, this.repository, this.callback, this.thirdState, this.fourthState, this.fifthState)
    }
}
