package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.utils.ClientPlatform
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Tracks which screen holds focus claims: each token records the screen that was
 * current when it claimed focus.
 */
object ScreenFocus {
    // Weak keys and values, so neither tokens nor screens are kept alive by this map.
    private val holders = Collections.synchronizedMap(WeakHashMap<Any, WeakReference<Any>>())

    /** Whether any holder is registered for this exact screen, i.e. the screen the
     *  holder captured at claim time. */
    fun holds(screen: Any?): Boolean =
        screen != null && holders.isNotEmpty() && synchronized(holders) { holders.values.any { it.get() === screen } }

    /** Claims focus for the token on the current screen, or releases the token's claim. */
    internal fun changed(token: Any, focused: Boolean) {
        // The screen is captured at claim time. holds later compares against it by identity.
        val screen = ClientPlatform.currentScreen()
        // A claim made while no screen is open is treated as a release, so it drops any earlier
        // claim by this token.
        if (focused && screen != null) holders[token] = WeakReference(screen)
        else holders.remove(token)
    }
}
