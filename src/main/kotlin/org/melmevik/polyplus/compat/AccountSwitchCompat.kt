package org.melmevik.polyplus.compat

import androidx.compose.runtime.internal.StabilityInferred
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.UUID
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager

/**
 * Tells the other loaded mods that the signed-in account changed.
 *
 * This is done by posting Essential's `ReAuthEvent` on its event bus, looked up by reflection so
 * nothing happens when Essential is not loaded.
 */
@Suppress("UNUSED")
@StabilityInferred(parameters = 1)
object AccountSwitchCompat {
    private const val BUS_OWNER = "gg.essential.Essential"
    private const val SESSION = "gg.essential.util.USession"
    private const val REAUTH_EVENT = "gg.essential.event.client.ReAuthEvent"

    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/AccountSwitchCompat"), Level.DEBUG)

    /**
     * The lookup runs on first use only, and a null result is kept too, so a missing Essential is
     * not searched for again.
     */
    private val poster by lazy(::resolve)

    fun notifySwitch(uuid: UUID, name: String, accessToken: String) {
        // When there is no poster this does nothing; a failing post is logged rather than thrown
        // to the caller.
        poster?.runCatching { this(uuid, name, accessToken) }?.onFailure(::fail)
    }

    // Builds a poster for the event, or null when Essential is missing or its classes don't match.
    private fun resolve(): ((UUID, String, String) -> Unit)? {
        val loader = this::class.java.classLoader
        val c = Reflect.find(BUS_OWNER, loader) ?: return null
        return runCatching {
            // EVENT_BUS is read as a static field; a null bus throws here so the whole lookup
            // falls back to no poster.
            val bus = c.getField("EVENT_BUS").get(null)
                ?: throw IllegalStateException("$BUS_OWNER.EVENT_BUS is null")
            val post = bus::class.java.getMethod("post", Any::class.java)
            // Passing false loads the classes without running their static initialisers during the
            // lookup.
            val sessionType = Class.forName(SESSION, false, loader)
            val session = sessionType.getConstructor(UUID::class.java, String::class.java, String::class.java)
            val event = Class.forName(REAUTH_EVENT, false, loader).getConstructor(sessionType)
            val handler: (UUID, String, String) -> Unit = { uuid, name, token ->
                post(bus, event.newInstance(session.newInstance(uuid, name, token)))
            }
            handler
        }.onFailure(::fail).getOrNull()
    }

    private fun fail(error: Throwable) =
        hook.fail("Could not pass the account switch on to another loaded mod", error)
}
