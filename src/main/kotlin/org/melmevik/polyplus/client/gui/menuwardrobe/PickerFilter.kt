/*
 * Filter choices for the picker, each carrying its display label.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

internal enum class PickerFilter(val label: String) { All("All"), Equipped("Equipped"), PolyPlus("PolyPlus"), Minecraft("Minecraft") }
