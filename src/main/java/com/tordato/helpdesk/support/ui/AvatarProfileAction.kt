/*
 * Wraps launchProfileAction as a no-argument function object.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.SupportRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The repository, androidId, three states and scope are captured once at construction.
 */
class AvatarProfileAction(private val repository: SupportRepository, private val androidId: String, private val firstState: MutableState<*>, private val scope: CoroutineScope, private val secondState: MutableState<*>, private val thirdState: MutableState<*>) : Function0<Any?> {
    override fun invoke(): Any? {
        // These are passed in the same order on every call, and the result is returned as is.
        return launchProfileAction(this.repository, this.androidId, this.firstState, this.scope, this.secondState, this.thirdState)
    }
}
