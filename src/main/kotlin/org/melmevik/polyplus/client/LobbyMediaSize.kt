/*
 * Defines two lobby media sizes, each shown by a readable label.
 */
package org.melmevik.polyplus.client

enum class LobbyMediaSize(private val label: String) {
    COMPACT("Compact"),
    LARGE("Large");

    /**
     * Displays "Compact" rather than the constant name COMPACT.
     */
    override fun toString(): String = label
}
