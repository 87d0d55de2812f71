/*
 * Keeps a local cache of support profiles (nick, version, lock flag, avatar hash) in
 * SharedPreferences under per-id prefixed keys, with avatar JPEGs as files in app storage, and
 * publishes them as a StateFlow map. refresh, moderate and saveMine call the api on the IO
 * dispatcher, persist the reply through store and the avatar file, then rebuild the whole map with
 * load. The flow therefore always reflects what is on disk, and only ids that have a "nick:" key
 * appear in it.
 */
package com.tordato.helpdesk.support

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class Profiles(context: Context, private val api: SupportApi) {
    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences("support_profiles", Context.MODE_PRIVATE)
    private val dir = File(app.filesDir, "support_profiles").apply { mkdirs() }
    /**
     * The first load runs during construction, on whatever thread builds this object.
     */
    private val _all = MutableStateFlow(load())
    val all: StateFlow<Map<String, Profile>> = _all.asStateFlow()

    fun get(who: String): Profile? = _all.value[who]
    /**
     * Characters other than letters, digits, '_' and '-' are dropped, so "a.b/c" becomes
     * "abc.jpg".
     */
    private fun fileOf(who: String) = File(dir, "${who.filter { it.isLetterOrDigit() || it == '_' || it == '-' }}.jpg")

    private fun load(): Map<String, Profile> {
        val result = LinkedHashMap<String, Profile>()
        for (key in prefs.all.keys.filter { it.startsWith("nick:") }) {
            val who = key.removePrefix("nick:")
            // A missing or zero-length file is treated as having no avatar.
            val file = fileOf(who).takeIf { it.exists() && it.length() > 0 }
            result[who] = Profile(who, prefs.getString(key, "") ?: "",
                prefs.getInt("v:$who", 0), file, prefs.getBoolean("lock:$who", false), prefs.getString("hash:$who", "") ?: "")
        }
        return result
    }

    /**
     * Returns false only when the profile fetch itself fails, and true even if nothing changed.
     */
    suspend fun refresh(ids: Collection<String>): Boolean = withContext(Dispatchers.IO) {
        val fetched = runCatching { api.profiles(ids.toList()) }.getOrNull() ?: return@withContext false
        var changed = false
        for ((who, profile) in fetched) {
            val cached = _all.value[who]
            val file = fileOf(who)
            // A cached avatar is reused only if its file exists and a non-empty server hash equals
            // the stored one, so an empty hash always forces a download.
            val avatarOk = !profile.hasAvatar ||
                    (cached?.avatar != null && cached.hash == profile.hash && profile.hash.isNotEmpty())
            // Profiles identical in every field, avatar included, are skipped without a write.
            if (cached != null && cached.version == profile.version &&
                cached.nick == profile.nick && cached.locked == profile.locked && avatarOk) continue
            var avatarFile = cached?.avatar
            when {
                !profile.hasAvatar -> { file.delete(); avatarFile = null }
                avatarOk && avatarFile != null -> { /* cached avatar is still current */ }
                else -> {
                    // On a failed or empty download, continue skips store for this id, so the old
                    // entry stays and the next refresh tries again.
                    val bytes = runCatching { api.avatar(who) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: continue
                    file.writeBytes(bytes); avatarFile = file
                }
            }
            store(Profile(who, profile.nick, profile.version, avatarFile,
                profile.locked, if (profile.hasAvatar) profile.hash else ""))
            changed = true
        }
        // Reloading only on change keeps the flow from being rebuilt when no profile was stored.
        if (changed) _all.value = load()
        true
    }

    /**
     * apply writes the in-memory preferences at once, so the load that follows sees these values.
     */
    private fun store(p: Profile) {
        prefs.edit().putString("nick:${p.who}", p.nick).putInt("v:${p.who}", p.version)
            .putBoolean("lock:${p.who}", p.locked).putString("hash:${p.who}", p.hash).apply()
    }

    suspend fun moderate(androidId: String, clearAvatar: Boolean = false, clearNick: Boolean = false,
                         nick: String? = null, lock: Boolean? = null): Boolean = withContext(Dispatchers.IO) {
        val p = runCatching { api.moderateProfile(androidId, clearAvatar, clearNick, nick, lock) }.getOrNull()
            ?: return@withContext false
        // The server's reply wins here: the file is removed when it reports no avatar, but no new
        // avatar is downloaded.
        val file = fileOf(androidId); if (!p.hasAvatar) file.delete()
        store(Profile(androidId, p.nick, p.version, file.takeIf { f -> f.exists() && f.length() > 0 },
            p.locked, if (p.hasAvatar) p.hash else ""))
        _all.value = load(); true
    }

    @Volatile
    var lastSaveLocked = false
        private set

    /** null = don't touch; empty = clear */
    suspend fun saveMine(who: String, androidId: String, nick: String, avatarJpeg: ByteArray?): Boolean =
        withContext(Dispatchers.IO) {
            lastSaveLocked = false
            val p = try { api.saveProfile(androidId, nick, avatarJpeg) }
                    catch (e: SupportApi.HttpError) { lastSaveLocked = e.code == 403; null }
                    catch (e: Exception) { null } ?: return@withContext false
            // who keys the file and preferences, while androidId is only sent to the api.
            val file = fileOf(who)
            when {
                avatarJpeg == null -> {} // unchanged locally
                avatarJpeg.isEmpty() -> file.delete()
                else -> file.writeBytes(avatarJpeg)
            }
            store(Profile(who, p.nick, p.version, file.takeIf { f -> f.exists() && f.length() > 0 },
                p.locked, if (p.hasAvatar) p.hash else ""))
            _all.value = load()
            true
        }
}
