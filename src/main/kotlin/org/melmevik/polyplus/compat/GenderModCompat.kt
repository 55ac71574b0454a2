/*
 * Binds lazily, through reflection, to whichever gender-mod player API is present and feeds it
 * each lobby avatar through the one [Api] variant chosen. [tick] is driven from outside with the
 * lobby's avatars. A tick-end handler registered by [initialize] calls [adopt], which only the
 * [Players] variant acts on. All paths first check the shared [ReflectiveHook]; its broken flag
 * stops further reflective calls after any failure. The weak [loaded] set is shared by [Feminine]
 * and [Cached], so a holder is loaded at most once whichever path reaches it.
 */
package org.melmevik.polyplus.compat

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

import net.minecraft.class_310

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.lobby.LobbyScene

/**
 * Loads the gender mod's per-player settings for the lobby's players, so they render with them.
 *
 * Several generations of the mod's API are in use, so it is bound through reflection, newest first:
 *   - `com.feminine.gender.client.ClientGenderState`
 *   - `com.wildfire.api.client.WildfireClientAPI.players()`
 *   - `WildfireGender.getOrAddPlayerById` with `WildfireGenderClient.loadGenderInfo`
 *   - `WildfireGenderClient.loadPlayerIfMissing`
 * Failures are handed to [ReflectiveHook]; once it is broken, nothing here runs again, so a breaking
 * gender mod change costs only its settings in the lobby.
 */
object GenderModCompat {
    private val logger = LogManager.getLogger("PolyPlus/GenderModCompat")
    private val hook = ReflectiveHook(logger)

    /** Holders already given to the loader, so each is loaded only once. Weak, so a dropped holder releases its slot. */
    private val loaded: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

    /**
     * The local player instance [adopt] last acted on, compared by identity, so a new player
     * object after a world change triggers one more adopt; held weakly so a discarded player is
     * not kept alive.
     */
    private var adopted: WeakReference<Any?> = WeakReference(null)

    /** Bound on first use; null if no known API could be hooked. */
    private val api: Api? by lazy {
        // Every probe or lookup failure lands here, marks the hook broken and yields null; since
        // the initializer returns normally, that null is cached and resolution is never retried.
        try {
            resolve()
        } catch (throwable: Throwable) {
            hook.fail("Couldn't hook the gender mod; lobby players won't show its settings", throwable)
            null
        }
    }

    fun initialize() {
        if (Mods.genderMod) eventHandler { _: TickEvent.End -> adopt() }.register()
    }

    /**
     * Loads the gender mod settings of the lobby's players.
     *
     * @param avatars the lobby's players
     */
    fun tick(avatars: List<LobbyAvatar>) {
        if (!Mods.genderMod || hook.broken) return
        val api = this.api ?: return
        try {
            // One avatar throwing stops the loop for the remaining avatars and breaks the hook for
            // all later ticks.
            for (player: LobbyAvatar in avatars) api.tick(player)
        } catch (throwable: Throwable) {
            hook.fail("Couldn't load gender mod settings for lobby players", throwable)
        }
    }

    /**
     * Called every tick; acts once per local player instance, and only outside the lobby scene, handing
     * the player's settings entry back to the game.
     */
    private fun adopt() {
        val client = class_310.method_1551()
        val player = client.field_1724 ?: return
        // While the client is in the lobby scene, [adopted] is left unchanged, so the same player
        // is handled on the first tick after leaving the lobby.
        if (adopted.get() === player || LobbyScene.isSceneLevel(client.field_1687)) return
        // Recorded before the broken and API checks, so each player instance is handled at most
        // once even when those checks bail out.
        adopted = WeakReference(player)
        if (hook.broken) return
        // Only the `players()` API has a cache to repair; every other variant ends here.
        val players = this.api as? Players ?: return
        try {
            players.adopt(player.method_5667())
        } catch (throwable: Throwable) {
            hook.fail("Couldn't hand gender mod settings back to the game", throwable)
        }
    }

    private interface Api {
        fun tick(avatar: LobbyAvatar)
    }

    /** `ClientGenderState`: loads the data once and ticks the breast physics when the gender allows them. */
    private class Feminine(
        private val getOrLoad: Method,
        private val load: Method,
        private val settings: Method,
        private val gender: Method,
        private val canHaveBreasts: Method,
        private val physics: Method,
        private val tickPhysics: Method,
    ) : Api {
        override fun tick(avatar: LobbyAvatar) {
            val data = getOrLoad.invoke(null, avatar.method_5667()) ?: return
            loadOnce(data, load)
            val breasts = gender.invoke(settings.invoke(data))
            // invoke returns a boxed Any?, so comparing with true skips physics for null or
            // non-Boolean results.
            if (canHaveBreasts.invoke(breasts) == true) tickPhysics.invoke(physics.invoke(data), avatar)
        }
    }

    /** `WildfireClientAPI.players()`: creates the cache entry for each avatar. */
    private class Players(
        private val players: Method,
        private val getOrCreate: Method,
        private val get: Method,
        private val invalidate: Method,
        private val uuid: Field,
    ) : Api {
        override fun tick(avatar: LobbyAvatar) {
            // The returned entry is discarded; the cache's own creation of the entry is the only
            // effect wanted.
            getOrCreate.invoke(players.invoke(null), avatar.method_5667())
        }

        /** Invalidates the entry for [player] if it holds a different UUID instance, i.e. one the lobby created. */
        fun adopt(player: UUID) {
            val cache = players.invoke(null)
            val data = get.invoke(cache, player) ?: return
            // The check is by identity, not equality: an entry keyed by an equal UUID that the
            // lobby avatar supplied is a different instance from the game player's own, so it is
            // invalidated and left to be rebuilt.
            if (this.uuid[data] !== player) invalidate.invoke(cache, player)
        }
    }

    /** `WildfireGender.getOrAddPlayerById`: gets or adds the holder, then loads it once. */
    private class Cached(
        private val holder: (UUID) -> Any?,
        private val load: Method,
    ) : Api {
        override fun tick(avatar: LobbyAvatar) {
            val player = avatar.method_5667()
            val data = holder(player) ?: return
            loadOnce(data, load)
        }
    }

    /** `WildfireGenderClient.loadPlayerIfMissing`, told whether the avatar is local. */
    private class Legacy(
        private val loadIfMissing: Method,
    ) : Api {
        override fun tick(avatar: LobbyAvatar) {
            loadIfMissing.invoke(null, avatar.method_5667(), avatar.isLocal)
        }
    }

    /** Hands each holder to the loader only once. */
    private fun loadOnce(holder: Any, load: Method) {
        // add is false for a holder already in the set, so the loader runs only on first sight;
        // the two trues fill the loader's two boolean parameters.
        if (loaded.add(holder)) load.invoke(null, holder, true, true)
    }

    /** Picks the first API this install has, newest first. */
    private fun resolve(): Api {
        // A probe returns null only when its entry class is missing; if the class exists but a
        // member lookup throws, the chain stops there and the error reaches the lazy initializer.
        return feminine()
            ?: players()
            ?: cached()
            ?: legacy()
            ?: throw IllegalStateException("No known player settings API")
    }

    private fun feminine(): Api? {
        val state = Reflect.find("com.feminine.gender.client.ClientGenderState") ?: return null
        val getOrLoad = state.getMethod("getOrLoad", UUID::class.java)
        // The data, settings and gender types come from return types, so only the entry class is
        // named.
        val data = getOrLoad.returnType
        val settings = data.getMethod("settings")
        val gender = settings.returnType.getMethod("getGender")
        val physics = data.getMethod("physics")
        val load = state.getMethod("loadGenderInfo", data, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        val canHaveBreasts = gender.returnType.getMethod("canHaveBreasts")
        // The physics tick is the physics type's one-argument tick, later given the avatar.
        return Feminine(getOrLoad, load, settings, gender, canHaveBreasts, physics, Reflect.methodByArity(physics.returnType, "tick", 1))
    }

    private fun players(): Api? {
        val entry = Reflect.find("com.wildfire.api.client.WildfireClientAPI") ?: return null
        val players = entry.getMethod("players") ?: return null
        val cache = players.returnType
        val getOrCreate = cache.getMethod("getOrCreate", UUID::class.java)
        val get = cache.getMethod("get", UUID::class.java)
        val invalidate = cache.getMethod("invalidate", UUID::class.java)
        val data = getOrCreate.returnType
        return Players(players, getOrCreate, get, invalidate, data.getField("uuid"))
    }

    private fun cached(): Api? {
        val entry = Reflect.find("com.wildfire.client.WildfireGenderClient")
            ?: Reflect.find("com.wildfire.main.WildfireGenderClient")
            ?: return null
        // The wanted overload takes the holder, not a UUID, as its first argument.
        val load = entry.methods
            .firstOrNull { it.name == "loadGenderInfo" && it.parameterCount == 3 && it.parameterTypes[0] != UUID::class.java }
            ?: return null
        val builder = Reflect.find("com.wildfire.common.WildfireGender")
            ?: Reflect.find("com.wildfire.main.WildfireGender")
            ?: return null
        val getOrAdd = builder.getMethod("getOrAddPlayerById", UUID::class.java)
        // Wrapped so [Cached] calls the static lookup without holding the Method itself.
        return Cached({ player -> getOrAdd.invoke(null, player) }, load)
    }

    private fun legacy(): Api? {
        val client = Reflect.find("com.wildfire.main.WildfireGenderClient") ?: return null
        // The second parameter is primitive boolean, matching the avatar's isLocal flag passed in
        // [Legacy].
        val loadIfMissing = Reflect.method(client, "loadPlayerIfMissing", UUID::class.java, Boolean::class.javaPrimitiveType!!)
            ?: return null
        return Legacy(loadIfMissing)
    }
}
