package org.melmevik.polyplus.client.lobby

/** What the player asked of the spot they stand on: check whether it can become a lobby scene, or capture it. */
enum class LobbySpotAction { CHECK, CAPTURE }
