/*
 * Three render modes, where toString returns the label, so OFF prints as Off.
 */
package org.melmevik.polyplus.client.nameplate

/** The nameplate render mode. */
enum class NameplateEffects(private val label: String) {
    GPU("GPU"),
    CPU("CPU"),
    OFF("Off");

    override fun toString(): String = label
}
