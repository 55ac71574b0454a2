package org.melmevik.polyplus.client.lobby

/** How the lobby scene to play is chosen. */
enum class SceneMode {
    AUTOMATIC,
    PICK,
    FOLLOW_SERVER,
}
