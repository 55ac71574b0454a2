/*
 * Pairs a title string with an ordered list of RailSlot values.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

internal class RailGroup(val title: String, val slots: List<RailSlot>)
