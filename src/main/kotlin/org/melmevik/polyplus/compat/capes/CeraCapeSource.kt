/*
 * Feeds capes loaded by the Cera mod into PolyPlus's cape order, and opens the OptiFine cape
 * editor in the browser. Cera's internals are reached through reflection captured once in a lazy
 * Access; if that fails, the source reports itself unavailable and every read gives no cape.
 * Opening the editor calls joinServer on an IO thread and then opens the browser. A coroutine then
 * watches window focus for up to fifteen minutes; on return it drops the player's cached Cera
 * cape, asks Cera to load it again and invalidates CapeResolver. After the first reflective
 * failure, the shared hook's broken flag stops all further reads.
 */
package org.melmevik.polyplus.compat.capes

import com.mojang.authlib.exceptions.InvalidCredentialsException
import java.lang.reflect.Field
import java.math.BigInteger
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.minecraft.class_2960
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.MojangAuth
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSource
import org.melmevik.polyplus.client.cosmetics.capes.CapeTarget
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.Mods
import org.melmevik.polyplus.compat.Reflect
import org.melmevik.polyplus.compat.ReflectiveHook

object CeraCapeSource : CapeSource {
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/CeraCapes"))
    private val logger = LogManager.getLogger("PolyPlus/OptiFineEditor")
    private const val EDITOR_URL = "https://optifine.net/capeChange"
    /**
     * Fifteen minutes (15 × 60,000 = 900,000 ms) that the watcher waits for focus changes before
     * it stops.
     */
    private const val WATCH_MS = 15L * 60_000L
    private const val FOCUS_POLL_MS = 500L
    /**
     * Delay between the reload that runs as soon as focus returns and the single follow-up reload.
     */
    private const val SETTLE_MS = 15_000L
    /**
     * 128 random bits give a hex serverId of up to 32 digits; toString(16) drops leading zeros, so
     * it can be shorter.
     */
    private const val SERVER_ID_BITS = 128
    private const val SIGNED_OUT_MESSAGE = "Sign in with a Microsoft account to change your OptiFine cape."
    private const val REJECTED_MESSAGE = "Minecraft didn't accept this login. Restart your launcher or sign in with a Microsoft account."
    private const val UNREACHABLE_MESSAGE = "Couldn't reach Minecraft's servers."
    override val provider = CapeProvider.OPTIFINE
    override val tier = CapeTier.SHOW_HIDE
    override val editUrl: String = "https://optifine.net"
    /**
     * True while openEditor is running, so an overlapping call returns null instead of starting a
     * second login.
     */
    private val opening = AtomicBoolean()
    private val random = SecureRandom()

    /**
     * The current focus watcher; each successful editor open cancels it and replaces it, so at
     * most one loop polls focus.
     */
    @Volatile
    private var watcher: Job? = null

    /** Reflection into Cera's internals. */
    private class Access(
        val cosmetics: Any,
        val capes: MutableMap<*, *>,
        val loaded: Field,
        val location: Field,
        val config: Field,
        val enabled: Field,
    )

    // Null when Cera is missing or any of its reflected members moved.
    private val access: Access? by lazy {
        /**
         * Evaluated once: a failure is cached as null for the rest of the session, and later calls
         * never retry it.
         */
        if (!Mods.cera) return@lazy null
        runCatching {
            val cosmetics = class_310::class.java.getMethod("cera\$getOptifineCosmetics")
                .invoke(class_310.method_1551())
            val cape = Reflect.find("dev.rdh.cera.modules.OptifineCosmetics\$Cape")
                ?: error("Cera has no cape class")
            val cera = Reflect.find("dev.rdh.cera.Cera") ?: error("Cera has no main class")
            val config = cera.getField("CONFIG")
            // A null result from the invoke above fails at cosmetics!!, which runCatching turns
            // into a null Access.
            val capes = Reflect.declared(cosmetics!!.javaClass, "capes").get(cosmetics) as MutableMap<*, *>
            Access(
                cosmetics,
                capes,
                Reflect.declared(cape, "loaded"),
                Reflect.declared(cape, "location"),
                config,
                config.type.getField("optifineCosmetics"),
            )
        }.getOrElse {
            hook.fail("Cera's OptiFine capes changed, so PolyPlus can't place them in your cape order", it)
            null
        }
    }

    override val id: String
        get() = super.id

    override val name: String
        get() = super.name

    override val editLabel: String?
        get() = super.editLabel

    /**
     * Both checks are needed, because a later read failure marks the hook broken even though
     * Access was built.
     */
    override fun available(): Boolean = access != null && !hook.broken

    override fun capeFor(target: CapeTarget): CapeLook {
        // Checked before Cera's presence, so Below is returned even when Cera is missing.
        if (target.below == provider) return CapeLook.Below
        val access = access ?: return CapeLook.None
        val name = target.name ?: return CapeLook.None
        if (hook.broken) return CapeLook.None
        return runCatching {
            // CONFIG is a static field, hence the null receiver; the enabled flag is read on every
            // call, so toggling Cera's setting applies at once.
            if (!access.enabled.getBoolean(access.config[null])) return CapeLook.None
            val cape = access.capes[name] ?: return CapeLook.None
            // A cape whose download has not finished gives None rather than a texture that is not
            // ready.
            if (!access.loaded.getBoolean(cape)) return CapeLook.None
            CapeLook.Texture(access.location[cape] as? class_2960 ?: return CapeLook.None, true)
        }.getOrElse {
            hook.fail("Could not read a Cera OptiFine cape", it)
            CapeLook.None
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    override suspend fun openEditor(): String? {
        // Guard overlapping opens.
        if (!opening.compareAndSet(false, true)) return null
        try {
            // startEditor blocks on a network call, so it runs on the IO dispatcher; the finally
            // block clears the flag even if it throws.
            return withContext(Dispatchers.IO) { startEditor() }
        } finally {
            opening.set(false)
        }
    }

    private fun startEditor(): String {
        // A missing token or a missing profile id both give the signed-out message, and nothing is
        // sent.
        val token = MojangAuth.accessToken() ?: return SIGNED_OUT_MESSAGE
        val self = class_310.method_1551().method_1548()
        val id = self.method_44717() ?: return SIGNED_OUT_MESSAGE
        val player = self.method_1676()
        val serverId = BigInteger(SERVER_ID_BITS, random).toString(16)
        try {
            // The browser opens only after this succeeds. Rejected credentials and any other
            // failure map to different messages.
            joinServer(id, token, serverId)
        } catch (exception: InvalidCredentialsException) {
            logger.warn("Mojang rejected this session, so the OptiFine cape editor can't open", exception)
            return REJECTED_MESSAGE
        } catch (exception: Exception) {
            logger.warn("Could not start the OptiFine cape editor", exception)
            return UNREACHABLE_MESSAGE
        }
        // The URL carries the UUID without dashes, the player name and the same serverId that
        // joinServer just registered.
        ClientPlatform.openUri("$EDITOR_URL?u=${id.toString().replace("-", "")}&n=$player&s=$serverId")
        refreshWhenBack(player)
        return "Opened optifine.net. Your cape updates when you come back."
    }

    private fun joinServer(id: UUID, token: String, serverId: String) {
        class_310.method_1551().method_1495().joinServer(id, token, serverId)
    }

    private fun refreshWhenBack(player: String) {
        watcher?.cancel()
        watcher = PolyPlusClient.SCOPE.launch {
            // The game window regaining focus is the signal that they came back from optifine.net.
            val deadline = System.currentTimeMillis() + WATCH_MS
            // Only a change from unfocused to focused counts, so a window that is already focused
            // when the watcher starts does not reload at once.
            var wasFocused = ClientPlatform.windowFocused()
            var refreshAt = 0L
            while (System.currentTimeMillis() < deadline) {
                delay(FOCUS_POLL_MS)
                val focused = ClientPlatform.windowFocused()
                val now = System.currentTimeMillis()
                // Example: focus returns at t = 100 s, so a reload runs now and refreshAt becomes
                // 115 s; the poll at or after 115 s reloads again.
                if (focused && !wasFocused) {
                    refreshAt = now + SETTLE_MS
                    // Reload touches Cera's map and game textures, so it is posted to the main
                    // thread.
                    ClientPlatform.runOnMain { reload(player) }
                } else if (refreshAt in 1..now) {
                    refreshAt = 0L
                    ClientPlatform.runOnMain { reload(player) }
                }
                wasFocused = focused
            }
        }
    }

    private fun reload(player: String) {
        val access = access ?: return
        if (hook.broken) return
        runCatching {
            val entries = access.capes.entries.iterator()
            while (entries.hasNext()) {
                val entry = entries.next()
                // The match ignores case; keys that are not strings cast to null and never match.
                if ((entry.key as? String).equals(player, ignoreCase = true)) {
                    entries.remove()
                    (access.location[entry.value] as? class_2960)?.let(::releaseTexture)
                }
            }
        }.onFailure { hook.fail("Could not refresh your OptiFine cape in Cera", it) }
        // Runs only when the game's own player object exists. A failure here is only logged at
        // debug level and does not mark the hook broken.
        class_310.method_1551().field_1724?.let { own ->
            runCatching { Reflect.methodByArity(access.cosmetics.javaClass, "cape", 1).invoke(access.cosmetics, own) }
                .onFailure { logger.debug("Cera didn't start loading the new OptiFine cape right away", it) }
        }
        // Runs even when the map edit above failed, so PolyPlus still re-resolves capes.
        CapeResolver.invalidate()
    }

    /**
     * Called only for locations whose entries were just removed from Cera's map.
     */
    private fun releaseTexture(location: class_2960) {
        class_310.method_1551().method_1531().method_4615(location)
    }

}
