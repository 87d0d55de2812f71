/*
 * A message body with its links and `code` spans marked: web addresses are drawn in the link
 * colour, underlined, and open in the browser when tapped; text between backticks is drawn in the
 * code colour in a monospace face, without the backticks.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

private val linkOrCode = Regex("""https?://[^\s<>"]+[^\s<>".,;:!?)\]]|`[^`\n]+`""")

@Composable
fun RichMessageText(body: String, color: Color, linkColor: Color, codeColor: Color) {
    val text = remember(body, linkColor, codeColor) { richText(body, linkColor, codeColor) }
    Text(text, color = color, fontSize = 15.sp, lineHeight = 20.sp, fontFamily = inter)
}

internal fun richText(body: String, linkColor: Color, codeColor: Color): AnnotatedString = buildAnnotatedString {
    var at = 0
    for (m in linkOrCode.findAll(body)) {
        append(body, at, m.range.first)
        if (m.value.startsWith("`")) {
            withStyle(SpanStyle(color = codeColor, fontFamily = FontFamily.Monospace)) {
                append(m.value.substring(1, m.value.length - 1))
            }
        } else {
            val style = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
            withLink(LinkAnnotation.Url(m.value, style)) { append(m.value) }
        }
        at = m.range.last + 1
    }
    append(body, at, body.length)
}
