/*
 * Maps pet-play settings between display labels, wire names and an on/off switch.
 */
package org.melmevik.polyplus.client.pets

/** A pet play setting, with its display label and the name used on the wire. */
enum class PetPlay(private val label: String, val wireName: String) {
    EVERYONE("Everyone", "everyone"),
    FRIENDS("Friends Only", "friends"),
    OFF("Off", "off");

    override fun toString(): String = label

    companion object {
        /**
         * An unknown wire name falls back to EVERYONE; ofSwitch never yields FRIENDS.
         */
        fun ofWire(name: String): PetPlay = entries.firstOrNull { it.wireName == name } ?: EVERYONE
        fun ofSwitch(on: Boolean): PetPlay = if (on) EVERYONE else OFF
    }
}
