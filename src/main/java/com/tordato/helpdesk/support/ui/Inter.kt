/*
 * The chat's typeface, res/font/inter (a copy of DejaVu Sans, which has the Cyrillic the screens
 * write). The screens spell it both inter and Inter: both are this one FontFamily.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.tordato.helpdesk.support.R

val inter: FontFamily = FontFamily(Font(R.font.inter))

@get:JvmName("getInterFamily")
val Inter: FontFamily = inter
