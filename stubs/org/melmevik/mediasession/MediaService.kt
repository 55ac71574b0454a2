// Stand-in for the maker's system media session library (org.melmevik.mediasession, not served): the
// bridge to the operating system's now-playing service (a device service, not rebuilt). This machine
// has none to reach, so it reports no support, no current media and no art unless a player is attached
// ([player]: what the system would report); a toggle then pauses or plays that player.
package org.melmevik.mediasession

object MediaService {
    /** How many callers hold the session open. */
    private var holders = 0

    /** The system's now-playing track; null while no player is attached (always here, but in tests). */
    @Volatile
    internal var player: MediaInfo? = null

    @JvmStatic
    fun isSupported(): Boolean = player != null

    @JvmStatic
    @Synchronized
    fun acquire() {
        holders++
    }

    @JvmStatic
    @Synchronized
    fun release() {
        if (holders > 0) holders--
    }

    @JvmStatic
    fun getCurrent(): MediaInfo? = player

    /** The current track's encoded cover art. */
    @JvmStatic
    fun getArt(): ByteArray? = null

    @JvmStatic
    fun send(command: MediaCommand) {
        val now = player ?: return
        if (command == MediaCommand.Toggle && now.canToggle) {
            player = now.copy(playing = !now.playing, sampledAtMs = System.currentTimeMillis())
        }
    }
}
