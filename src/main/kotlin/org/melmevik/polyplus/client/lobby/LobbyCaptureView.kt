/*
 * Two capture view choices, whose toString returns the display label.
 */
package org.melmevik.polyplus.client.lobby

enum class LobbyCaptureView(private val label: String) {
    BEST("Best"),
    RANDOM("Random");

    override fun toString(): String = label
}
