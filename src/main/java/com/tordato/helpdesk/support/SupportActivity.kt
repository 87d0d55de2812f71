/*
 * Sets up the notification channel for support replies, then shows the support screen, whose back
 * action closes the activity.
 */
package com.tordato.helpdesk.support

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.tordato.helpdesk.ui.SupportScreen

class SupportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on every onCreate is fine.
        nm.createNotificationChannel(
            NotificationChannel(
                SupportHub.CHANNEL,
                "Ответы поддержки",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        setContent { SupportScreen(onBack = { finish() }) }
    }
}
