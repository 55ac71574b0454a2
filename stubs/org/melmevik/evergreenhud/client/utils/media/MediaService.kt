// Stand-in for EvergreenHUD's media service (another mod, not served): it reads the operating
// system's now-playing session through native code this host lacks, so it reports itself
// unsupported, with no track, and its listener and transport calls have no session to reach.
package org.melmevik.evergreenhud.client.utils.media

import org.melmevik.compose.render.PolyBitmap

object MediaService {
    /** Whether the platform's media session can be read here; the stand-in host has none. */
    val isSupported: Boolean @JvmName("isSupportedValue") get() = isSupported()

    fun isSupported(): Boolean = false

    /** The track now playing, or null when nothing reports one. */
    val current: MediaTrack? get() = null

    /** Cover art of [current], its accent and average colours (ARGB), when known. */
    val art: PolyBitmap? get() = null
    val artAccent: Int? get() = null
    val artAverage: Int? get() = null

    /** Holds the session listener open; pairs with [release]. No session here to listen to. */
    fun acquire() = Unit

    fun release() = Unit

    /** Sends a transport command to the playing session; there is none here. */
    fun send(command: MediaCommand) = Unit
}
