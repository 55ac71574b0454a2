package org.melmevik.polyplus.client.gui.screens

import net.minecraft.unmapped.C_85740840

/**
 * "show this screen instead"; or [Consumed], which means the request is already handled,
 * so do not open anything yourself.
 */
class Routed(val screen: C_85740840?, val consumed: Boolean) {
    companion object {
        fun show(screen: C_85740840?) = Routed(screen, false)
        /**
         * One shared instance with no screen, so callers open nothing and need not compare
         * screens.
         */
        val Consumed = Routed(null, true)
    }
}
