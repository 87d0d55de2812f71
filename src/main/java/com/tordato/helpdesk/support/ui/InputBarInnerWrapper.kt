/*
 * Shows a placeholder hint only while the input's text is empty, so it vanishes as soon as a
 * character is typed.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

@Composable
internal fun InputBarInnerWrapper(
    colors: ChatColors,
    input: MutableState<TextFieldValue>,
    inner: @Composable () -> Unit,
) {
    // Placeholder shown while the input is empty
    if (input.value.text.isEmpty()) {
        Text(
            text = "Сообщение…",
            color = colors.textDim,
            fontSize = 15.sp,
            fontFamily = Inter,
        )
    }
    // Called in every state, after the hint, so the field itself is always drawn.
    inner()
}
