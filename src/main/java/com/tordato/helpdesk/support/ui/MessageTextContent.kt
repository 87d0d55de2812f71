/*
 * Renders a message's text inside a chat column, aligned to the start. Horizontal padding is added
 * only when the message carries attachments.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Message

@Composable
internal fun AnimatedVisibilityScope.MessageTextContent(
    message: Message,
    column: ColumnScope,
    colors: ChatColors,
) {
    // Example: a message with one attachment gets 6.dp on the left and right, while a text-only
    // message gets 0.dp.
    Text(
        text = message.text,
        color = colors.text,
        fontSize = 15.sp,
        fontFamily = Inter,
        lineHeight = 20.sp,
        modifier =
            column
                .run {
                    // align is a ColumnScope member, so column.run brings that scope into reach
                    // for this Modifier call.
                    Modifier.align(Alignment.Start)
                }.padding(horizontal = if (message.attachments.isEmpty()) 0.dp else 6.dp),
    )
}
