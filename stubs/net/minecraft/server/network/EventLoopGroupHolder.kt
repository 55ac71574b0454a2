// Stand-in for Minecraft's network event-loop holder (host class, not rebuilt): which transport a
// connection would use; the stand-in pinger uses plain sockets whichever is asked for.
package net.minecraft.server.network

class EventLoopGroupHolder private constructor(val name: String) {
    companion object {
        private val NIO = EventLoopGroupHolder("NIO")
        private val NATIVE = EventLoopGroupHolder("Native")

        @JvmStatic
        fun remote(useNativeTransport: Boolean): EventLoopGroupHolder = if (useNativeTransport) NATIVE else NIO
    }
}
