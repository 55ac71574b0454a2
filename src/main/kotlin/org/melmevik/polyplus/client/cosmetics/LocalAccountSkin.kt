package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import com.mojang.authlib.minecraft.MinecraftProfileTexture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.entity.player.PlayerSkin
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.util.UUID
import java.util.function.Supplier

/**
 * The logged-in account's own Mojang identity — its [GameProfile]. The local account is the one
 * reported by [ClientPlatform]; Minecraft's own [GameProfile] is only used when it belongs to that
 * account and carries textures.
 *
 * Otherwise the profile is completed from Mojang in the background, retried on failure with a
 * growing delay, and a bare identity (id + name) is handed out until it arrives.
 */
object LocalAccountSkin {
    private val LOGGER = LogManager.getLogger("PolyPlus/LocalSkin")

    /** Retry schedule after a failed completion, by attempt count (capped at the last). */
    private val RETRY_MILLIS = longArrayOf(5_000, 30_000, 2 * 60_000, 10 * 60_000)

    private const val TEXTURES = "textures"

    /**
     * Read on every frame without the lock, so these two are volatile; writes to them happen under
     * the object's monitor, except for the unlocked assignment of bare in profile().
     */
    @Volatile private var resolved: Resolved? = null
    @Volatile private var bare: GameProfile? = null

    /**
     * Guarded by the object's monitor: these fields are only read and written inside synchronized
     * blocks.
     */
    private var pendingId: UUID? = null
    private var fetching = false
    private var attempt = 0
    private var retryAt = 0L

    private class Resolved(val id: UUID, val profile: GameProfile)

    /**
     * The profile for the logged-in account. Cheap and safe to call every frame: the launch profile
     * when it is complete, the completed one once fetched, a name-only bare one until that lands.
     */
    fun profile(): GameProfile {
        val id = ClientPlatform.localPlayerUuid()
        val name = ClientPlatform.localPlayerName()

        /**
         * A result kept for an earlier account is ignored because its id no longer matches.
         */
        resolved?.let { if (it.id == id) return it.profile }

        // The launch profile only counts once it's really this account's and really has textures.
        launchProfile(id)?.let { profile ->
            if (hasTextures(profile)) return remember(id, profile)
        }

        request(id, name)
        /**
         * The same bare instance is reused while id and name stay the same, so skin() keeps its
         * cached lookup. A rename gets a new instance.
         */
        return bare?.takeIf { it.id() == id && it.name() == name } ?: GameProfile(id, name).also { bare = it }
    }

    /**
     * Drops everything about the account just left. A [profile] seeds the new account when it
     * matches its [id] and has textures, so switching into that account needs no Mojang call at all.
     * A pending request for the old account can't resurrect it: `request` resets whenever the
     * requested account changes.
     */
    fun onAccountSwitched(id: UUID, profile: GameProfile?) = synchronized(this) {
        pendingId = null
        attempt = 0
        retryAt = 0L
        fetching = false
        resolved = profile?.takeIf { it.id() == id && hasTextures(it) }?.let { Resolved(id, it) }
    }

    private fun hasTextures(profile: GameProfile): Boolean = profile.properties().containsKey(TEXTURES)

    /**
     * A profile already held for this id wins, so repeated calls keep handing out one instance.
     */
    private fun remember(id: UUID, profile: GameProfile): GameProfile = synchronized(this) {
        resolved?.takeIf { it.id == id }?.let { return it.profile }
        resolved = Resolved(id, profile)
        return profile
    }

    private fun request(id: UUID, name: String) {
        val now = System.currentTimeMillis()
        synchronized(this) {
            if (pendingId != id) {
                // Account switched: drop everything, start over.
                pendingId = id
                attempt = 0
                retryAt = 0L
                fetching = false
            }
            // At most one fetch runs at a time, and none runs before retryAt after a failure.
            if (fetching || now < retryAt) return
            fetching = true
        }

        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val fetched = try {
                fetch(id, name)
            } catch (t: Throwable) {
                LOGGER.debug("Could not fetch the profile for {}", id, t)
                null
            }
            // A result for another id, or one without textures, counts as a failure and schedules
            // a retry.
            val profile = fetched?.takeIf { it.id() == id && hasTextures(it) }

            synchronized(this@LocalAccountSkin) {
                // The switch already reset this state, so the stale result is dropped without
                // touching it.
                if (pendingId != id) return@launch // account switched mid-flight
                fetching = false
                if (profile != null) {
                    resolved = Resolved(id, profile)
                } else {
                    // Attempt 0 waits 5 s, 1 waits 30 s, 2 waits 2 min, and 3 and later wait 10
                    // min each.
                    retryAt = System.currentTimeMillis() + RETRY_MILLIS[attempt.coerceAtMost(RETRY_MILLIS.lastIndex)]
                    attempt++
                }
            }
        }
    }

    /**
     * The logged-in account's skin texture and model as its current [profile] knows them. `null`
     * while none is known.
     */
    fun launchSkin(): MojangSkin? = runCatching {
        // Any failure while reading the textures yields null, the same as having no skin.
        val texture = launchTexture(profile()) ?: return@runCatching null
        MojangSkin(texture.url, SkinModel.fromSerialized(texture.getMetadata("model")))
    }.getOrNull()

    /**
     * Minecraft's own game profile, when it is this account's; the identity must match since it may
     * belong to another account.
     */
    private fun launchProfile(id: UUID): GameProfile? = runCatching {
        Minecraft.getInstance().gameProfile
    }.getOrNull()?.takeIf { it.id() == id }

    private fun launchTexture(profile: GameProfile): MinecraftProfileTexture? =
        Minecraft.getInstance().services().sessionService().getTextures(profile).skin

    private fun fetch(id: UUID, name: String): GameProfile? {
        return Minecraft.getInstance().services().sessionService().fetchProfile(id, true)?.profile
    }

    private var lookup: Pair<GameProfile, Supplier<PlayerSkin>>? = null

    /**
     * The account's skin, resolved synchronously through the game's own [net.minecraft.client.resources.SkinManager].
     * The lookup is rebuilt only when the effective profile changes, ie. on account switch or once a
     * bare identity completes.
     */
    fun skin(): PlayerSkin {
        val profile = profile()
        // Compared by identity: only a new profile instance from profile() rebuilds the lookup.
        lookup?.takeIf { it.first === profile }?.let { return it.second.get() }
        return Minecraft.getInstance().skinManager.createLookup(profile, false)
            .also { lookup = profile to it }
            .get()
    }

    /** Whether the account's skin has slim arms. */
    fun slim(): Boolean = skin().model() == PlayerModelType.SLIM
}
