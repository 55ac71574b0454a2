/*
 * Holds three flags describing one click on a pack row: toggle, range and double.
 */
package org.melmevik.polyplus.client.gui.screens.packs

internal class PackClick(
    val toggle: Boolean,
    val range: Boolean,
    val double: Boolean,
)
