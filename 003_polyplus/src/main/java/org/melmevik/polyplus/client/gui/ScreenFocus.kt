/*
 * Tracks which screen currently holds focus for each token, so callers can ask whether a given
 * screen is focused.
 */
package org.melmevik.polyplus.client.gui

import net.minecraft.class_437
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

object ScreenFocus {
    private val holders = Collections.synchronizedMap(WeakHashMap<Any, WeakReference<Any>>())

    /**
     * Compares by identity, and the emptiness check skips locking when nothing is held.
     */
    fun holds(screen: Any?): Boolean =
        screen != null && holders.isNotEmpty() && synchronized(holders) { holders.values.any { it.get() === screen } }

    internal fun changed(token: Any, focused: Boolean) {
        val screen: class_437? = ClientPlatform.currentScreen()
        // Losing focus, or having no current screen, drops the token's entry.
        if (focused && screen != null) holders[token] = WeakReference(screen) else holders.remove(token)
    }
}
