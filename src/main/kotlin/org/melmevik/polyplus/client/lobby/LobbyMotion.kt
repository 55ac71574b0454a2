/*
 * Base for tick-based avatar motions, with optional begin and settle hooks around advance.
 */
package org.melmevik.polyplus.client.lobby

abstract class LobbyMotion(val startTick: Long) {
    open fun begin(avatar: LobbyAvatar) {}

    abstract fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean

    open fun settle(avatar: LobbyAvatar) {}
}
