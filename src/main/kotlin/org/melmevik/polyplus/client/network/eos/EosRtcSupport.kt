package org.melmevik.polyplus.client.network.eos

/** The operating systems whose EOS voice rooms need extra care (a device probe on Linux, mic permission on macOS). */
object EosRtcSupport {
    private val os = System.getProperty("os.name").orEmpty().lowercase()

    fun isLinux(): Boolean = os.contains("linux")

    fun isMac(): Boolean = os.contains("mac") || os.contains("darwin")
}
