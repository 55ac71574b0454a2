package org.melmevik.polyplus.client.gui.screens.settings

// Lays the physical keys of one row from left to right.
internal class RowBuilder(private val y: Float, private val keys: MutableList<KeySpec>) {
    /**
     * Horizontal position in key widths, starting at the row's left edge.
     */
    private var x = 0f
    fun key(name: String, label: String, w: Float = 1f, h: Float = 1f) {
        keys += KeySpec(name, label, x, y, w, h)
        x += w
    }
    // Keys labelled by the matching character of labels, or by their name when labels runs short.
    fun printed(names: List<String>, labels: String) {
        names.forEachIndexed { i, name ->
            keys += KeySpec(name, labels.getOrNull(i)?.toString() ?: name, x, y, printed = true)
            // Printed keys always advance by exactly one key width.
            x += 1f
        }
    }
    /**
     * Leaves empty space without adding a key.
     */
    fun gap(w: Float) = run { x += w }
}
