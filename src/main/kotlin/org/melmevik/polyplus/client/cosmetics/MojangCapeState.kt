package org.melmevik.polyplus.client.cosmetics

/** The loading state of the local player's Mojang capes. */
sealed interface MojangCapeState {
    data object Idle : MojangCapeState
    data object Loading : MojangCapeState
    /**
     * Holds one player's capes; the service's loadedFor records which player.
     */
    data class Loaded(val capes: List<MojangCape>) : MojangCapeState
    /** Capes can't be shown; [reason] says why. */
    data class Unavailable(val reason: String) : MojangCapeState
}
