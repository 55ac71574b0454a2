/*
 * Gives the local player a GameProfile that carries skin textures, even before the session service
 * has answered. profile() tries three sources in order: the cached resolved entry, the launch
 * profile if it already has textures, and otherwise a background fetch started by request() while
 * a bare profile is returned. request(), the fetch callback and onAccountSwitched share pendingId,
 * attempt, retryAt and fetching, and all change them under this object's monitor. skin(), slim(),
 * knownSlim() and launchSkin() all start from profile(), so they follow its current answer.
 */
package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import com.mojang.authlib.minecraft.MinecraftProfileTexture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.entity.player.PlayerSkin
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID
import java.util.function.Supplier

object LocalAccountSkin {

    val LOGGER: Logger = LogManager.getLogger("PolyPlus/LocalSkin")

    /** millis between successive fetch attempts per UUID. */
    val RETRY_MILLIS = longArrayOf(5_000L, 30_000L, 120_000L, 600_000L)

    /**
     * Holds the UUID with the profile so that a cached result for an earlier account is not
     * returned.
     */
    class Resolved(val id: UUID, val profile: GameProfile)

    @Volatile
    var resolved: Resolved? = null
        private set

    /**
     * Textureless fallback that is reused while id and name stay the same, so callers keep getting
     * one instance and the identity check in skin() keeps hitting.
     */
    @Volatile
    private var bare: GameProfile? = null

    /**
     * Retry state for the current UUID; request() resets it when the UUID changes.
     */
    var pendingId: UUID? = null
    var fetching = false
    var attempt = 0
    var retryAt = 0L

    private var lookup: Pair<GameProfile, Supplier<PlayerSkin>>? = null

    fun profile(): GameProfile {
        val id = ClientPlatform.localPlayerUuid()
        val name = ClientPlatform.localPlayerName()
        resolved?.takeIf { it.id == id }?.let { return it.profile }

        // prefer the launch profile when it already carries textures
        launchProfile(id)?.let { if (hasTextures(it)) return remember(id, it) }

        request(id, name)
        // Reusing the stored bare profile keeps the returned object identical between calls until
        // a textured profile resolves.
        bare?.takeIf { it.id() == id && it.name() == name }?.let { return it }

        return GameProfile(id, name).also { bare = it }
    }

    fun onAccountSwitched(id: UUID, profile: GameProfile?) {
        synchronized(this) {
            pendingId = null
            attempt = 0
            retryAt = 0L
            fetching = false
            // A supplied profile is kept only if it matches the id and has textures; otherwise
            // resolved is cleared and the next profile() starts a fetch.
            resolved = profile?.takeIf { it.id() == id && hasTextures(it) }?.let { Resolved(id, it) }
        }
    }

    fun hasTextures(profile: GameProfile): Boolean = profile.properties().containsKey(TEXTURES)

    /**
     * If another caller already stored a profile for this id, that one is returned, so every
     * caller sees one instance.
     */
    private fun remember(id: UUID, profile: GameProfile): GameProfile = synchronized(this) {
        resolved?.takeIf { it.id == id }?.let { return it.profile }
        resolved = Resolved(id, profile)
        profile
    }

    private fun request(id: UUID, name: String) {
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (pendingId != id) {
                pendingId = id
                attempt = 0
                retryAt = 0L
                fetching = false
            }
            // At most one fetch runs at a time, and none starts before retryAt.
            if (fetching || now < retryAt) return
            fetching = true
        }

        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val fetched = runCatching { fetch(id, name) }
                .onFailure { LOGGER.warn("Failed to fetch local skin profile", it) }
                .getOrNull()
            synchronized(this@LocalAccountSkin) {
                // onAccountSwitched sets pendingId to null and a new id replaces it, so a late
                // result for an old account is dropped.
                if (pendingId != id) return@launch
                fetching = false
                if (fetched != null && hasTextures(fetched)) {
                    resolved = Resolved(id, fetched)
                } else {
                    // Backoff grows with each failure: attempt 0 waits 5s, 1 waits 30s, 2 waits
                    // 120s, and 3 or more stay at 600s through coerceAtMost.
                    retryAt = System.currentTimeMillis() + RETRY_MILLIS[attempt.coerceAtMost(RETRY_MILLIS.lastIndex)]
                    attempt++
                }
            }
        }
    }

    /**
     * Returns null until the profile has textures. A null texture or a thrown lookup falls back to
     * slim(); missing model metadata counts as wide.
     */
    fun knownSlim(): Boolean? {
        val profile = profile()
        if (!hasTextures(profile)) return null
        val texture = runCatching { launchTexture(profile) }.getOrNull() ?: return slim()
        return texture.getMetadata("model") == "slim"
    }

    fun launchSkin(): MojangSkin? = runCatching {
        val texture = launchTexture(profile()) ?: return null
        MojangSkin(texture.url, SkinModel.fromSerialized(texture.getMetadata("model")))
    }.getOrNull()

    private fun launchProfile(id: UUID): GameProfile? =
        runCatching { Minecraft.getInstance().gameProfile }.getOrNull()
            ?.takeIf { it.id() == id }

    private fun launchTexture(profile: GameProfile): MinecraftProfileTexture? =
        Minecraft.getInstance().services().sessionService().getTextures(profile).skin()

    fun fetch(id: UUID, name: String): GameProfile? =
        Minecraft.getInstance().services().sessionService().fetchProfile(id, true)?.profile()

    fun skin(): PlayerSkin {
        val profile = profile()
        // The check is by identity, so a new profile instance builds a new lookup.
        lookup?.let { if (it.first === profile) return it.second.get() }
        val created = profile to Minecraft.getInstance().skinManager.createLookup(profile, false)
        lookup = created
        return created.second.get()
    }

    fun slim(): Boolean = skin().model() == PlayerModelType.SLIM

    private const val TEXTURES = "textures"
}
