/*
 * Lists the three styles a card badge can take.
 */
package org.melmevik.polyplus.client.gui.wardrobe

internal enum class CardBadgeStyle { New, Sale, Accent }
