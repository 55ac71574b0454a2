/*
 * Stores the arguments of one DisplayLineDraw call together with the drawer itself, so the call
 * can be replayed later.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.minecraft.class_5481

/** One captured line, waiting to be drawn later. */
private class HeldDisplayLine {
    var draw: DisplayLineDraw? = null
    var text: class_5481? = null
    var x = 0f
    var y = 0f
    var dropShadow = false
    var color = 0
}
