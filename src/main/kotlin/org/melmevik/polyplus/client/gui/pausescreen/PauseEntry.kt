package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One resolved pause menu row.
 * [key] is the stable identity the lists keep across refreshes, [same] compares the parts that
 * change what is drawn.
 */
class PauseEntry(
    val key: Int,
    val slot: PauseSlot,
    val label: String,
    val section: String,
    val enabled: Boolean,
    val tooltip: String?,
    val sprite: ImageBitmap?,
    val glyph: String,
    val modMenu: Boolean = false,
    val relabelled: Boolean = false,
    val press: () -> Unit,
) {
    /**
     * Whether the row reads the same as [other], ignoring its glyph, relabelling and press.
     */
    fun same(other: PauseEntry): Boolean =
        key == other.key
            && slot == other.slot
            && label == other.label
            && section == other.section
            && modMenu == other.modMenu
            && enabled == other.enabled
            && tooltip == other.tooltip
            && sprite === other.sprite
}
