package org.melmevik.polyplus.client.lobby.shader

/** How a pack lays out depth. */
enum class DepthModel {
    /** Forward depth. */
    FORWARD,

    /** Reversed depth. */
    REVERSE,

    /** The depth layout is not known. */
    UNKNOWN,
}
