package org.melmevik.polyplus.client.gui.lobbyshell

/** how many players are online, and the names sampled from the server. */
public class PlayerSample(public val online: Int, public val names: List<String>) {
    /** the players online beyond the names listed, never negative. */
    val more get() = (online - names.size).coerceAtLeast(0)
}
