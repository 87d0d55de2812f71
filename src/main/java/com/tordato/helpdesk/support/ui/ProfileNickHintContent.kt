/*
 * Shows a hint in the nick field while the nick is empty, worded for operators or ordinary users,
 * and always draws the inner field.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun ProfileNickHintContent(
    operatorMode: Boolean, colors: ChatColors, nick: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (nick.value.isEmpty()) Text(
        if (operatorMode) "Например: Оператор Мария" else "Как к вам обращаться",
        color = colors.textDim, fontSize = 15.sp, fontFamily = inter,
    )
    // inner runs whether or not the hint shows, so the field is drawn in both cases.
    inner()
}
