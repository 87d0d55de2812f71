/*
 * Builds a decoration lambda for a text field that shows a dim hint while the caption is empty,
 * hiding it once text appears.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** Плейсхолдер «Добавить подпись…» поверх внутренней декорации поля ввода, пока подпись пуста. */
internal fun captionPlaceholderDecorator(
    colors: ChatColors,
    caption: MutableState<String>,
): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    if (caption.value.isEmpty()) {
        // Drawn before inner, so the typed content renders above it.
        Text(
            "Добавить подпись…",
            color = colors.textDim,
            fontSize = 15.sp,
            fontFamily = Inter,
        )
    }
    inner()
}
