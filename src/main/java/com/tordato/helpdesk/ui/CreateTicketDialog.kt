/*
 * The dialog that starts a new ticket: a subject (prefilled from a pending SupportDraft, with the
 * chosen category's example phrases to tap), a priority and a category. Nothing reaches the
 * caller until create is pressed; cancelling or tapping the backdrop drops the edits.
 */
package com.tordato.helpdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority
import com.tordato.helpdesk.support.ui.CategorySelector
import com.tordato.helpdesk.support.ui.LocalChatColors
import com.tordato.helpdesk.support.ui.PrioritySelector
import com.tordato.helpdesk.support.ui.examples
import com.tordato.helpdesk.support.ui.inter

/**
 * Keeps subject, priority and category as local state only and hands them to onCreate just once,
 * when create is tapped; neither button removes the dialog itself, so the caller must stop showing
 * it from onDismiss or onCreate.
 */
@Composable
internal fun CreateTicketDialog(
    onDismiss: () -> Unit,
    onCreate: (String, TicketPriority, TicketCategory) -> Unit,
) {
    // Read from the composition, so an ancestor must provide LocalChatColors; the backdrop, card,
    // chips and selectors all draw from this one palette.
    val colors = LocalChatColors.current
    // The draft is taken once, when the dialog opens; without one the form starts empty.
    val draft = remember { SupportDraft.take() }
    // Without a draft, or with a draft whose subject is null, orEmpty gives "", so the placeholder
    // shows.
    var subject by remember { mutableStateOf(draft?.subject.orEmpty()) }
    // Always starts at MEDIUM: the draft only supplies the subject and category.
    var priority by remember { mutableStateOf(TicketPriority.MEDIUM) }
    // Falls back to QUESTION when there is no draft or it has no category; this initial value also
    // picks the first set of example chips.
    var category by remember { mutableStateOf(draft?.category ?: TicketCategory.QUESTION) }
    // The backdrop covers the whole screen, and any tap that reaches it calls onDismiss, dropping
    // every edit.
    Box(
        Modifier.fillMaxSize().background(Color(0xCC000000)).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The clickable with no indication and an empty handler consumes taps on the card, so they
        // never fall through to the backdrop and close the dialog. Scrolling comes after clip and
        // background, so long content scrolls inside the rounded card.
        Column(
            Modifier.padding(18.dp).fillMaxWidth()
                .clip(RoundedCornerShape(16.dp)).background(colors.surface)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text("НОВОЕ ОБРАЩЕНИЕ", color = colors.accent, fontFamily = inter, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            Text("Тема", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            BasicTextField(
                value = subject,
                onValueChange = { subject = it },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.background)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                textStyle = TextStyle(color = colors.text, fontSize = 15.sp, fontFamily = inter),
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { inner ->
                    Box {
                        // The placeholder sits in the same Box before inner(), so the text field
                        // is drawn over it, and it shows only while the subject is empty.
                        if (subject.isEmpty()) {
                            Text("Коротко о проблеме", color = colors.textDim, fontSize = 15.sp, fontFamily = inter)
                        }
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(6.dp))
            // The chosen category's sample subjects; a tap puts one into the field.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Read on each recomposition, so picking another category swaps the chips at once;
                // a tap replaces the whole subject rather than appending to it.
                category.examples().forEach { example ->
                    Text(
                        example,
                        color = colors.textDim, fontFamily = inter, fontSize = 11.sp,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(colors.background)
                            .clickable { subject = example }.padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Приоритет", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            // Only local state changes here; nothing reaches the caller until create.
            PrioritySelector(selected = priority, onSelect = { priority = it }, colors = colors)
            Spacer(Modifier.height(12.dp))
            Text("Категория", color = colors.textDim, fontFamily = inter, fontSize = 11.sp)
            Spacer(Modifier.height(5.dp))
            // Changing the category leaves the subject as typed, even if it came from a chip of
            // the old category.
            CategorySelector(category = category, onSelect = { category = it }, colors = colors)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Does the same as a backdrop tap: onDismiss with no data.
                Text(
                    "[ ОТМЕНА ]", color = colors.textDim, fontFamily = inter, fontSize = 12.sp,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp),
                )
                // Only leading and trailing whitespace is removed, so "  Printer jams  " arrives
                // as "Printer jams". A blank subject still reaches onCreate as "", because nothing
                // here blocks an empty subject.
                Text(
                    "[ СОЗДАТЬ ]", color = colors.accent, fontFamily = inter, fontWeight = FontWeight.Bold, fontSize = 12.sp,
                    modifier = Modifier.clickable { onCreate(subject.trim(), priority, category) }.padding(8.dp),
                )
            }
        }
    }
}
