/*
 * Declares a functional interface, so a lambda can stand in for any line drawer.
 */
package org.melmevik.polyplus.client.nameplate.render

import net.minecraft.class_5481

/**
 * A callback that draws one line of text at one spot.
 */
fun interface DisplayLineDraw {
    fun draw(text: class_5481, x: Float, y: Float, dropShadow: Boolean, color: Int): Int
}
