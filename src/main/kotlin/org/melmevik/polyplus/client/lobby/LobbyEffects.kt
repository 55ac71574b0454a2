package org.melmevik.polyplus.client.lobby

/**
 * How much post-processing the lobby uses, in the order of the Lobby Effects dropdown. AUTO is resolved by
 * [LobbySky.effects] from the graphics card; OFF runs no post chain.
 */
enum class LobbyEffects(private val label: String) {
    AUTO("Auto"),
    FULL("Full"),
    REDUCED("Reduced"),
    OFF("Off");

    /** Displaying a value shows its label, e.g. "Reduced" rather than REDUCED. */
    override fun toString(): String = label
}
