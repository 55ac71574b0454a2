/*
 * Supplies the local player's GameProfile with skin textures, and the in-game textures registered
 * from it. profile() first returns a cached Resolved for the current id. Failing that, it uses
 * textures carried in the launch profile properties. Otherwise it starts a background fill on the
 * IO dispatcher and meanwhile returns a profile without textures. The retry state and resolved are
 * changed under synchronized(this), and onAccountSwitched resets them.
 */
package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import com.mojang.authlib.minecraft.MinecraftProfileTexture
import com.mojang.authlib.properties.PropertyMap
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor

object LocalAccountSkin {
    internal val LOGGER: Logger = LogManager.getLogger("PolyPlus/LocalSkin")

    // delays between failed profile lookups; the last one repeats
    internal val RETRY_MILLIS = longArrayOf(5_000L, 30_000L, 120_000L, 600_000L)

    private const val TEXTURES = "textures"

    /**
     * Keeps the id next to the profile so each reader can compare it with the current id before
     * reusing the profile.
     */
    internal class Resolved(val id: UUID, val profile: GameProfile)

    @Volatile
    internal var resolved: Resolved? = null
    @Volatile
    private var bare: GameProfile? = null
    /**
     * Retry state belongs to pendingId; when the id changes, request resets attempt, retryAt and
     * fetching.
     */
    internal var pendingId: UUID? = null
    internal var fetching = false
    internal var attempt = 0
    internal var retryAt = 0L

    fun profile(): GameProfile {
        val id = ClientPlatform.localPlayerUuid()
        val name = ClientPlatform.localPlayerName()
        val remembered = resolved
        if (remembered != null && remembered.id == id) return remembered.profile

        launchProfile(id)?.let {
            // A launch profile is cached only when it carries textures; otherwise the network fill
            // is tried.
            if (hasTextures(it)) return remember(id, it)
        }
        request(id, name)
        // Reuses the bare profile when both id and name still match, so repeated calls return the
        // same instance.
        bare?.let { if (it.id == id && it.name == name) return it }
        return GameProfile(id, name).also { bare = it }
    }

    // called when the local account changes; keeps the given profile only if it matches the id and has textures
    fun onAccountSwitched(id: UUID, profile: GameProfile?) = synchronized(this) {
        pendingId = null
        attempt = 0
        retryAt = 0L
        fetching = false
        resolved = profile?.takeIf { it.id == id && hasTextures(it) }?.let { Resolved(id, it) }
    }

    internal fun hasTextures(profile: GameProfile): Boolean = profile.properties.containsKey(TEXTURES)

    private fun remember(id: UUID, profile: GameProfile): GameProfile = synchronized(this) {
        // Keeps the already stored instance for this id, so the identity check in textures() still
        // hits and textures are not registered again.
        resolved?.takeIf { it.id == id }?.let { return it.profile }
        Resolved(id, profile).also { resolved = it }.profile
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
            // At most one fetch runs per id, and none starts before retryAt.
            if (fetching || now < retryAt) return
            fetching = true
        }
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val filled = runCatching { fetch(id, name) }
                .onFailure { LOGGER.debug("Could not fetch the profile for {}", id, it) }
                .getOrNull()
                ?.takeIf { it.id == id && hasTextures(it) }
            synchronized(this@LocalAccountSkin) {
                // The result is dropped if the account switched or pendingId was cleared while the
                // fetch ran.
                if (pendingId != id) return@launch
                fetching = false
                if (filled != null) {
                    resolved = Resolved(id, filled)
                } else {
                    // The first failure waits 5 s, then 30 s and 120 s; from the fourth failure on
                    // the index stays at lastIndex 3, so each retry waits 600 s.
                    retryAt = System.currentTimeMillis() + RETRY_MILLIS[attempt.coerceAtMost(RETRY_MILLIS.lastIndex)]
                    attempt++
                }
            }
        }
    }

    fun launchSkin(): MojangSkin? = runCatching {
        // runCatching is inline, so this return exits launchSkin itself with null.
        val texture = launchTexture(profile()) ?: return null
        MojangSkin(texture.url, SkinModel.fromSerialized(texture.getMetadata("model")))
    }.getOrNull()

    private fun launchProfile(id: UUID): GameProfile? {
        val properties: PropertyMap = runCatching {
            (Minecraft.m_20213497() as MinecraftAccessor).`polyplus$getProfileProperties`()
        }.getOrNull() ?: return null
        // Any failure reading the property counts as no textures.
        val textures = runCatching { properties[TEXTURES].toList() }.getOrDefault(emptyList())
        if (textures.isEmpty()) return null
        // Builds a new profile that copies only the textures property values.
        return GameProfile(id, ClientPlatform.localPlayerName()).also { profile ->
            textures.forEach { profile.properties.put(TEXTURES, it) }
        }
    }

    internal fun fetch(id: UUID, name: String): GameProfile =
        Minecraft.m_20213497().m_00670264().fillProfileProperties(GameProfile(id, name), true)

    private fun launchTexture(profile: GameProfile): MinecraftProfileTexture? =
        Minecraft.m_20213497().m_00670264().getTextures(profile, false)[MinecraftProfileTexture.Type.SKIN]

    // in-game textures registered for the local profile's skin and cape
    class Textures {
        @Volatile
        var texture: C_22168528? = null

        @Volatile
        var slim: Boolean? = null

        @Volatile
        var cape: C_22168528? = null
    }

    private var loaded: Pair<GameProfile, Textures>? = null

    fun textures(): Textures? {
        val profile = profile()
        if (!hasTextures(profile)) return null
        // Compared by identity, so a new profile instance triggers a new registration.
        loaded?.let { if (it.first === profile) return it.second }

        val loadedTextures = Textures()
        // Stored before registering, so later calls get this same object while the callback fills
        // its fields, possibly later; a failed registration is not retried for this profile.
        loaded = profile to loadedTextures
        runCatching {
            Minecraft.m_20213497().m_00917909().m_73851268(profile, { type, location, texture ->
                when (type) {
                    MinecraftProfileTexture.Type.SKIN -> {
                        // slim is false unless the model metadata is exactly "slim", including
                        // when it is absent.
                        loadedTextures.slim = texture.getMetadata("model") == "slim"
                        loadedTextures.texture = location
                    }

                    MinecraftProfileTexture.Type.CAPE -> loadedTextures.cape = location
                    else -> Unit
                }
            }, false)
        }
        return loadedTextures
    }
}
