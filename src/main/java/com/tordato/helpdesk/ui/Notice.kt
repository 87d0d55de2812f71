/*
 * The support screen's banner line and the two colours its banners use: red for failures, dim
 * amber for warnings.
 */
package com.tordato.helpdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.ui.inter

val CrtRed = Color(0xFFFF4D6D)
val PhosphorAmberDim = Color(0xFFB38B2E)

/** A full-width banner: the text in [color] on a faint band of the same colour. */
@Composable
fun Notice(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = color,
        fontSize = 12.sp,
        fontFamily = inter,
    )
}
