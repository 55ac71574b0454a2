package org.melmevik.polyplus.client.gui.screens.packs

import java.lang.ref.WeakReference

import net.minecraft.client.gui.screens.Screen

/**
 * Remembers the screen a detour was opened from, so that backing out of the detour lands the
 * user back on that screen instead of on the detour's own parent.
 *
 * Two things are held, separately. *Away* is the screen the detour navigates to. *Back* is the
 * screen the detour should return to. Both are held weakly, so nothing here keeps a closed
 * screen alive. [backFrom] clears both once they have been consumed.
 */
internal object PackDetour {
    private var away: WeakReference<Screen>? = null
    private var back: WeakReference<Screen>? = null

    /**
     * The shell is about to navigate to [target], over [from].
     */
    fun open(target: Screen, from: Screen?) {
        away = WeakReference(target)
        // A null origin is stored as null, so a later match yields null and the caller keeps the
        // current screen.
        back = from?.let(::WeakReference)
    }

    /**
     * The screen to return to while [current] is being navigated away from, or `null` when
     * [current] is not the remembered detour target. A match spends the remembered detour.
     */
    fun backFrom(current: Screen?): Screen? {
        // Compared by identity, so only the same screen instance counts; once the target has been
        // collected, no screen matches.
        if (current == null || current !== away?.get()) return null
        val target = back?.get()

        // Cleared even when the back screen is already gone, so one detour is returned from at
        // most once.
        away = null
        back = null

        return target
    }
}
