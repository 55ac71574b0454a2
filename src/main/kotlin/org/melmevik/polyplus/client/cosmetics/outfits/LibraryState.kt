package org.melmevik.polyplus.client.cosmetics.outfits

/** Load state of the outfit library. */
sealed interface LibraryState {
    /** Not yet loaded. */
    data object Idle : LibraryState

    /** A load is in flight. */
    data object Loading : LibraryState

    /** Loaded successfully. */
    data object Loaded : LibraryState

    /** The library could not be loaded; [reason] describes why. */
    data class Unavailable(val reason: String) : LibraryState
}
