package org.melmevik.polyplus.client.gui.screens.settings

import org.melmevik.oneconfig.api.ui.v1.components.ArrowDirection

/**
 * One key on the map.
 *
 * [name] is the part of the vanilla key id after `key.keyboard.`.
 */
class KeySpec(
    val name: String,
    val label: String,
    val x: Float,
    val y: Float,
    val w: Float = 1f,
    val h: Float = 1f,
    val arrow: ArrowDirection? = null,
    val printed: Boolean = false,
) {
    /** The vanilla key id, `key.keyboard.{name}`. */
    val id get() = "key.keyboard.$name"
}
