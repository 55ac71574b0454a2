/*
 * Names the three apply states a wardrobe action can take; it holds no data.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

internal enum class ApplyAction { Equip, Unequip, Equipped }
