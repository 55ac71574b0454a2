package org.melmevik.polyplus.client.gui.menuwardrobe

/**
 * Private, so only usable within this file.
 */
private enum class ApplyAction { Equip, Unequip, Equipped }
