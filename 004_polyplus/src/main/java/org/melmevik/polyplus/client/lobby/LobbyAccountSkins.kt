/*
 * Caches skin and cape textures per account UUID and fills them on an IO pool. of returns the
 * cached Textures at once, and load mutates it in place later. Failed lookups schedule a retry,
 * and successful ones schedule a refresh.
 */
package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.authlib.GameProfile
import com.mojang.authlib.minecraft.MinecraftProfileTexture
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.cosmetics.LocalAccountSkin

@StabilityInferred(parameters = 1)
internal object LobbyAccountSkins {
    private val loaded = ConcurrentHashMap<UUID, LocalAccountSkin.Textures>()
    private val retries = ConcurrentHashMap<UUID, Retry>()

    private class Retry(val attempt: Int, val at: Long)

    private val RETRY_MILLIS = longArrayOf(30_000, 120_000, 600_000)
    private const val REFRESH_MILLIS = 1_800_000L

    fun of(uuid: UUID, name: String): LocalAccountSkin.Textures {
        // computeIfAbsent lets only the first caller for a UUID create the entry and start the
        // initial load.
        val skin = loaded.computeIfAbsent(uuid) { LocalAccountSkin.Textures().also { load(it, uuid, name, 0) } }
        val retry = retries[uuid]
        // remove(uuid, retry) succeeds only while that exact Retry is still stored, so concurrent
        // callers start one reload.
        if (retry != null && System.currentTimeMillis() >= retry.at && retries.remove(uuid, retry)) {
            load(skin, uuid, name, retry.attempt)
        }
        return skin
    }

    /** attempt is 0 for first try, otherwise the number of retries already used */
    private fun load(skin: LocalAccountSkin.Textures, uuid: UUID, name: String, attempt: Int) {
        val mc = Minecraft.m_20213497()
        LobbyUtil.ioPool().execute {
            val profile = runCatching {
                mc.m_00670264().fillProfileProperties(GameProfile(uuid, name), true)
            }.getOrNull()?.takeIf { it.properties.containsKey("textures") }
            if (profile == null) {
                // Attempt 0 waits 30 s, then 2 min, then 10 min. From attempt 3, getOrNull gives
                // null, so it waits 30 min, with attempt capped at 3.
                val wait = RETRY_MILLIS.getOrNull(attempt) ?: REFRESH_MILLIS
                retries[uuid] = Retry((attempt + 1).coerceAtMost(RETRY_MILLIS.size), System.currentTimeMillis() + wait)
                return@execute
            }
            // Attempt 0 means a failed refresh restarts the 30 s sequence.
            retries[uuid] = Retry(0, System.currentTimeMillis() + REFRESH_MILLIS)
            runCatching {
                mc.m_00917909().m_73851268(profile, { type, location, texture ->
                    when (type) {
                        MinecraftProfileTexture.Type.SKIN -> {
                            skin.slim = texture.getMetadata("model") == "slim"
                            skin.texture = location
                        }
                        MinecraftProfileTexture.Type.CAPE -> skin.cape = location
                        else -> Unit
                    }
                }, false)
            }
        }
    }
}
