/*
 * Shows a dim sample nickname as a placeholder while the field is empty.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun moderateProfileNickHint(colors: ChatColors, nick: MutableState<String>, inner: @Composable () -> Unit) {
    if (nick.value.isEmpty()) {
        Text("Например: Участник", color = colors.textDim, fontSize = 15.sp, fontFamily = inter)
    }
    // The inner content is always drawn, after the hint.
    inner()
}
