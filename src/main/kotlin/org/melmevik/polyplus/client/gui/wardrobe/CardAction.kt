/*
 * Describes a card action by label, icon and enabled flag, which is enabled by default.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal data class CardAction(
    val label: String,
    val icon: String,
    val enabled: Boolean = true,
)
