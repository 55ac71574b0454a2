/*
 * Captures the address e4mc announces in chat and reports it only while the session it belongs to
 * is still live. observe filters messages by translation key, extracts the address from the first
 * argument and hands it to capture. capture pairs the address with the session object read at that
 * moment. The link getter rereads the current session and returns the link only if that session is
 * the same object (identity, not equality) and its state enum is named STARTED. Reflective fields
 * resolve lazily on first use. Read failures go to the shared hook, and once the hook is broken
 * capture stops recording.
 */
package org.melmevik.polyplus.compat

import java.lang.reflect.Field
import org.apache.logging.log4j.LogManager
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2588

/**
 * Reads the e4mc public domain out of its chat message.
 *
 * e4mc announces the domain as one translatable text (`text.e4mc_minecraft.domainAssigned`) whose first
 * argument is the domain. The address is taken from that argument's copy-to-clipboard click event, or
 * from its visible text when it is not itself a translatable (hidden) text.
 *
 * The e4mc session and its state are read by reflection; the captured link is only reported while
 * the same session is still running.
 */
object E4mcCompat {
    /** The session a link was captured for, together with the link. */
    private class Capture(val session: Any, val link: Link)

    /**
     * Each field is resolved at most once. It is null when Reflect.find or Reflect.field yields
     * null, and observe treats a null sessionField as e4mc being absent.
     */
    private val sessionField: Field? by lazy { Reflect.find("link.e4mc.E4mcClient")?.let { Reflect.field(it, "session") } }
    private val stateField: Field? by lazy { Reflect.find("link.e4mc.QuiclimeSession")?.let { Reflect.field(it, "state") } }
    private val hook = ReflectiveHook(LogManager.getLogger("PolyPlus/e4mc"))

    private const val DOMAIN_KEY = "text.e4mc_minecraft.domainAssigned"
    private const val LIVE_STATE = "STARTED"

    /**
     * A captured link. [hidden] records whether the domain argument was a translatable text rather
     * than the visible address.
     */
    class Link(val address: String, val hidden: Boolean)

    @Volatile private var captured: Capture? = null

    /**
     * The captured link while its session is still the current one and running, otherwise null.
     */
    val link: Link?
        get() {
            val capture = captured ?: return null
            val session = currentSession() ?: return null
            // Identity comparison: a newer session object invalidates an older capture even when
            // its state is also STARTED.
            return capture.link.takeIf { session === capture.session && stateOf(session) == LIVE_STATE }
        }

    private fun currentSession(): Any? {
        val session = sessionField ?: return null
        return runCatching { session.get(null) }.onFailure { hook.fail("Couldn't read the e4mc session", it) }.getOrNull()
    }

    private fun stateOf(session: Any): String? {
        val state = stateField ?: return null
        // A state value that is not an enum casts to null and never matches STARTED.
        return runCatching { state.get(session) as? Enum<*> }.onFailure { hook.fail("Couldn't read the e4mc session state", it) }.getOrNull()?.name
    }

    private fun capture(link: Link?) {
        if (link == null || hook.broken) return
        val session = currentSession() ?: return
        // A later announcement overwrites any earlier capture. Because the field is @Volatile,
        // reads from other threads see the newest capture.
        captured = Capture(session, link)
    }

    /** Trims an address; anything empty or containing whitespace is not usable. */
    private fun usable(address: String?): String? =
        address?.trim()?.takeIf { it.isNotEmpty() && it.none { c -> c.isWhitespace() } }

    /** Looks for the domain-assigned line in a chat message and records the link in it. */
    @JvmStatic fun observe(message: class_2561) {
        // Without the session field e4mc is absent or incompatible.
        if (sessionField == null) return
        val contents = message.method_10851() as? class_2588 ?: return
        if (contents.method_11022() != DOMAIN_KEY) return
        val shown = contents.method_11023().firstOrNull() as? class_2561 ?: return
        val hidden = shown.method_10851() is class_2588
        // The click payload takes priority, and the visible text is only a fallback for arguments
        // that are not hidden. A hidden argument without a copy event therefore captures nothing.
        // A value padded with spaces is trimmed, while one with an inner space is rejected.
        val address = usable(copied(shown) ?: shown.string.takeIf { !hidden })
        capture(address?.let { Link(it, hidden) })
    }

    /** The copy-to-clipboard payload of [text]'s click event, if any. */
    private fun copied(text: class_2561): String? =
        (text.method_10866().method_10970() as? net.minecraft.network.chat.ClickEvent.CopyToClipboard)?.comp_3503()
}
