package org.melmevik.polyplus.client.lobby

/**
 * A camera look for the background lobby, given as [yaw] and [pitch].
 */
data class LobbyShot(val yaw: Float, val pitch: Float)
