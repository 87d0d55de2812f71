/*
 * Builds the helpdesk once per application: the API client with this install's token, the store,
 * the profiles and the repository, from the device's identity. prepare also creates the
 * "vm_helpdesk" channel for reply notifications and starts the repository's key set-up and poll.
 * MonitorLink.initializeHelpdesk calls prepare by reflection with a null receiver, so it is static.
 */
package com.tordato.helpdesk.support

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.util.UUID

object SupportHub {
    const val CHANNEL = "vm_helpdesk"
    private val WIDEVINE: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    private var app: Context? = null
    private var repository: SupportRepository? = null

    /** The application's repository, built and started on the first call. */
    @JvmStatic
    @Synchronized
    fun prepare(context: Context): SupportRepository {
        val app = context.applicationContext
        repository?.takeIf { this.app === app }?.let { return it }
        repository?.close()
        val prefs = app.getSharedPreferences("support_hub", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val version = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull().orEmpty()
        val api = SupportApi(token, appVersion = version)
        val repo = SupportRepository(app, api, SupportStore(app), Profiles(app, api), androidId, identity(androidId))
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Ответы поддержки", NotificationManager.IMPORTANCE_DEFAULT),
        )
        repo.start()
        this.app = app
        repository = repo
        return repo
    }

    /** The device snapshot that the chat key's KEK is bound to; drmId is Widevine's device id. */
    private fun identity(androidId: String) = SupportCrypto.DeviceIdentity(
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        device = Build.DEVICE,
        hardware = Build.HARDWARE,
        abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
        androidId = androidId,
        drmId = runCatching {
            val drm = MediaDrm(WIDEVINE)
            try {
                SupportCrypto.b64(drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID))
            } finally {
                if (Build.VERSION.SDK_INT >= 28) drm.close() else @Suppress("DEPRECATION") drm.release()
            }
        }.getOrNull(),
    )
}
