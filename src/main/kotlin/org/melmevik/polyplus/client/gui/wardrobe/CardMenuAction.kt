package org.melmevik.polyplus.client.gui.wardrobe

/** One entry in a card's menu. */
internal class CardMenuAction(
    val label: String,
    val enabled: Boolean = true,
    val onSelect: () -> Unit,
)
