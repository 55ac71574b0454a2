/*
 * Pairs a card badge label with its style and an optional icon.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal data class CardBadge(
    val label: String,
    val style: CardBadgeStyle,
    val icon: String? = null,
)
