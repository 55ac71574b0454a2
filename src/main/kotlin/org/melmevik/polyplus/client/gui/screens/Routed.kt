package org.melmevik.polyplus.client.gui.screens

import net.minecraft.client.gui.screens.Screen

/**
 * Resolution of a routing question: the screen to show, or [Consumed] when
 * the route swallows the screen entirely and shows nothing in its place.
 */
class Routed(val screen: Screen?, val consumed: Boolean) {
    companion object {
        /**
         * Shared result with no screen and consumed set, unlike show(null), which closes.
         */
        val Consumed = Routed(null, true)
        fun show(screen: Screen?) = Routed(screen, false)
    }
}
