/*
 * Lists the picker's filter choices, each with its display label.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

internal enum class PickerFilter(val label: String) {
    All("All"),
    Equipped("Equipped"),
}
