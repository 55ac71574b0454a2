/*
 * The three ownership filter choices, each paired with its label text.
 */
package org.melmevik.polyplus.client.gui.marketplace

enum class OwnershipFilter(val label: String) {
    All("All cosmetics"),
    Available("Not owned"),
    Owned("Owned"),
}
