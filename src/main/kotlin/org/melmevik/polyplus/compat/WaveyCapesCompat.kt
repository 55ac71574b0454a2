/*
 * Registers a runtime proxy that implements WaveyCapes's ModSupport interface into the static mods
 * set of its SupportManager, so WaveyCapes asks PolyPlus about each player's cape. register builds
 * the proxy once, passing the resolved player-entity getter and a VanillaCapeRenderer instance
 * into CapeSupport. From then on WaveyCapes drives CapeSupport.invoke, whose shouldBeUsed answer
 * comes from the player's PolyPlus cape cache. The shared hook wraps both the registration and
 * each per-player lookup, and once its broken flag is set, later lookups return false at once.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.access.PlayerCapeAccess
import org.melmevik.polyplus.client.cosmetics.capes.CapeLook

/**
 * Hands PolyPlus capes to WaveyCapes by registering a proxied mod support in its SupportManager.
 *
 * Resolved by name through reflection, because WaveyCapes is optional.
 */
object WaveyCapesCompat {
    private const val SUPPORT_MANAGER = "dev.tr7zw.waveycapes.support.SupportManager"
    private const val MOD_SUPPORT = "dev.tr7zw.waveycapes.support.ModSupport"
    private const val VANILLA_RENDERER = "dev.tr7zw.waveycapes.render.VanillaCapeRenderer"
    private const val PLAYER_WRAPPER = "dev.tr7zw.transition.mc.entitywrapper.PlayerWrapper"

    private const val PRIORITY: Int = 1000

    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/WaveyCapesCompat"))

    /**
     * Set only after the proxy has been added to the set, so a run that stops earlier leaves it
     * false and a later call tries again.
     */
    private var registered = false

    /** Idempotent, and does nothing without the mod. */
    fun register() {
        if (registered || !Mods.loaded("waveycapes")) return
        hook.attempt("Could not hand PolyPlus capes to WaveyCapes", Unit) {
            val support = Class.forName(MOD_SUPPORT)
            val wrapper = Class.forName(PLAYER_WRAPPER)
            // Prefer getAvatar, falling back to getEntity.
            val entity = Reflect.method(wrapper, "getAvatar") ?: wrapper.getMethod("getEntity")
            val renderer = Class.forName(VANILLA_RENDERER).getConstructor().newInstance()

            val handler = CapeSupport(wrapper, entity, renderer)
            // Defined in ModSupport's own class loader so that the proxy class can see that
            // interface.
            val mod = Proxy.newProxyInstance(
                support.classLoader,
                arrayOf(support),
                handler,
            )

            @Suppress("UNCHECKED_CAST")
            val mods = Class.forName(SUPPORT_MANAGER).getField("mods").get(null) as MutableSet<Any>
            mods.add(mod)
            registered = true
        }
    }

    /**
     * WaveyCapes's ModSupport, implemented by proxy: answers the methods it asks for and hands
     * any other default method back to the interface.
     */
    private class CapeSupport(
        private val wrapper: Class<*>,
        private val entity: Method,
        private val renderer: Any,
    ) : InvocationHandler {
        /**
         * Matching is by method name alone, so overloads that share a name get the same answer.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "priority" -> PRIORITY
            "blockFeatureRenderer" -> false
            "getRenderer" -> renderer
            "shouldBeUsed" -> args?.firstOrNull()
                ?.takeIf { wrapper.isInstance(it) }
                ?.let(::decidedByPolyPlus)
                ?: false
            "toString" -> "PolyPlus"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.firstOrNull()
            else -> if (method.isDefault) InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray())) else null
        }

        /**
         * True when the player's cape cache is resolved and its look is not [CapeLook.Below];
         * false once the hook is broken or the lookup fails.
         */
        private fun decidedByPolyPlus(player: Any): Boolean {
            if (hook.broken) return false
            return hook.attempt("WaveyCapes cape support failed; leaving capes to WaveyCapes", false) {
                // A result that is not a PlayerCapeAccess, or a null cache, ends as false.
                entity.invoke(player)
                    .let { it as? PlayerCapeAccess }
                    ?.`polyplus$capeCache`()
                    ?.let { it.resolved && it.look !is CapeLook.Below }
                    ?: false
            }
        }
    }
}
