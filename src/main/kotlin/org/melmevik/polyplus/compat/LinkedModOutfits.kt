package org.melmevik.polyplus.compat

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.UUID
import org.apache.logging.log4j.LogManager

/**
 * Render-time bridge for Essential's linked-mod outfit feature.
 *
 * When a player's Essential cosmetics source has no untracked cosmetics but the
 * account's infra-equipped outfit state does, the player's source is pointed at
 * that account state. Players whose skin is overridden by the server are left alone.
 *
 * Every reflected member is optional. If its spelling or behavior changes, PolyPlus keeps using
 * the account's own Essential cosmetics and stops following the feature.
 */
object LinkedModOutfits {
    private const val ROOT = "gg.essential."
    private const val CHECK_INTERVAL = 20

    private const val SKIN_OVERRIDE = "skinOverriddenByServer"

    private val logger = LogManager.getLogger("PolyPlus/LinkedModOutfits")
    private val hook = ReflectiveHook(logger)

    /**
     * Resolved once on first use. A failure is logged at debug level and leaves this null, so the
     * feature stays off and is never retried.
     */
    private val hooks: Hooks? by lazy {
        runCatching { resolve() }
            .onFailure { logger.debug("No linked outfit store", it) }
            .getOrNull()
    }

    private class Hooks(
        val playerType: Class<*>,
        val source: Method,
        val setSource: Method,
        val untracked: Method,
        val instance: Method,
        val connection: Method,
        val cosmetics: Method,
        val accountOutfits: Method
    ) {
        private var visible: Method? = null

        private var skinOverride: Field? = null

        /**
         * A separate flag is needed because a null field can't tell "not yet looked up" apart from
         * "absent", and an absent field would otherwise be searched for on every check.
         */
        private var skinOverrideLooked = false

        // The field is looked up once, on the first player's class hierarchy; a missing field reads as false.
        fun skinOverridden(player: Any): Boolean {
            if (!skinOverrideLooked) {
                skinOverrideLooked = true
                skinOverride = Reflect.field(player.javaClass, SKIN_OVERRIDE)
            }
            return skinOverride?.getBoolean(player) ?: false
        }

        fun accountState(uuid: UUID): Any? {
            // Walks the Essential singleton through the connection and cosmetics managers to the
            // account outfit manager. The static getter is invoked with a null receiver.
            val manager = accountOutfits.invoke(
                cosmetics.invoke(connection.invoke(instance.invoke(null)))
            ) ?: return null
            // Found on the manager's runtime class the first time it is called, then reused.
            val method = visible ?: manager.javaClass
                .getMethod("getVisibleCosmeticsState", UUID::class.java)
                .also { visible = it }
            return method.invoke(manager, uuid)
        }
    }

    @JvmStatic
    fun tick(player: Any, uuid: UUID, age: Int) {
        // Runs once every 20 ticks, on ages 1, 21, 41 and so on. After any failure, it stops for
        // good.
        if (hook.broken || age % CHECK_INTERVAL != 1) return

        val linked = hooks ?: return
        if (!linked.playerType.isInstance(player)) return

        try {
            // A server-provided skin takes precedence; leave such players untouched.
            if (linked.skinOverridden(player)) return

            val current = linked.source.invoke(player) ?: return
            // Goes on only when the player's current untracked cosmetics are an empty map. A null
            // or non-map value leaves the player alone.
            if (!((linked.untracked.invoke(current) as? Map<*, *>)?.isEmpty() ?: false)) return

            val account = linked.accountState(uuid) ?: return
            // The account state must have a non-empty untracked map. A null or empty map would
            // only swap one empty source for another.
            if ((linked.untracked.invoke(account) as? Map<*, *>)?.isEmpty() != false) return

            linked.setSource.invoke(player, account)
        } catch (e: Throwable) {
            // Any reflective error marks the hook broken, which turns off every later tick.
            hook.fail("Couldn't show another mod's outfit on a player", e)
        }
    }

    private fun resolve(): Hooks {
        // Essential classes are looked up through PolyPlus's own class loader.
        val loader = LinkedModOutfits::class.java.classLoader
        val playerType = resolveFind(loader, "mixins.impl.client.entity.AbstractClientPlayerExt")
        val state = resolveFind(loader, "gui.elementa.state.v2.State")
        val main = resolveFind(loader, "Essential")
        val instance = main.getMethod("getInstance")
        // Each getter is found on the declared return type of the one before it.
        val connection = instance.returnType.getMethod("getConnectionManager")
        val cosmetics = connection.returnType.getMethod("getCosmeticsManager")
        val accountOutfits = cosmetics.returnType.getMethod("getInfraEquippedOutfitsManager")
        return Hooks(
            playerType,
            playerType.getMethod("getCosmeticsSource"),
            playerType.getMethod("setCosmeticsSource", state),
            state.getMethod("getUntracked"),
            instance,
            connection,
            cosmetics,
            accountOutfits
        )
    }

    // Loads an Essential class by its name relative to the root package, without initializing it.
    private fun resolveFind(loader: ClassLoader?, name: String): Class<*> =
        Class.forName(ROOT + name, false, loader)
}
