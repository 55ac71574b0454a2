package org.melmevik.polyplus.client.gui

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Tracks which screens currently hold a focused text field, one entry per field token.
 *
 * Entries are kept weakly (keyed token + weakly-held screen) so a screen that leaves the focused
 * state without calling [changed] can't leak or store up stale entries for the process lifetime.
 */
object ScreenFocus {
    /**
     * Weak keys let an entry go once its token is collected, and weak values keep a closed screen
     * from being held here.
     */
    private val holders = Collections.synchronizedMap(WeakHashMap<Any, WeakReference<Any>>())

    /** True when some focused field is registered against [screen]. */
    fun holds(screen: Any?): Boolean {
        if (screen == null || holders.isEmpty()) return false
        // Iterating a synchronized map's view needs its lock. Identity comparison means only this
        // exact screen instance counts.
        return synchronized(holders) { holders.values.any { it.get() === screen } }
    }

    internal fun changed(token: Any, focused: Boolean) {
        val screen = ClientPlatform.currentScreen()
        // Losing focus, or gaining it with no screen open, removes the token.
        if (focused && screen != null) {
            holders[token] = WeakReference(screen)
        } else {
            holders.remove(token)
        }
    }
}
