// Stand-in for the maker's system media session library (org.melmevik.mediasession, not served): the
// bridge to the operating system's now-playing service (a device service, not rebuilt). This machine
// has none to reach, so it reports no support, no current media and no art, and commands go nowhere.
package org.melmevik.mediasession

object MediaService {
    /** How many callers hold the session open. */
    private var holders = 0

    @JvmStatic
    fun isSupported(): Boolean = false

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
    fun getCurrent(): MediaInfo? = null

    /** The current track's encoded cover art. */
    @JvmStatic
    fun getArt(): ByteArray? = null

    @JvmStatic
    fun send(command: MediaCommand) {}
}
