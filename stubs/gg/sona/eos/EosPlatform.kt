// Stand-in for the EOS SDK Java bindings' platform (Epic Online Services, gg.sona.eos; not served by a
// registry). The SDK talks to Epic's servers, which this machine lacks: a platform starts only when the local
// relay (RelayLink, the `polyplus.eos.relay` setting) can be reached, and its sign-in (connect), voice rooms (rtc)
// and peer-to-peer sockets (p2p) go through it; its tick runs what came in. Without the relay none starts.
package gg.sona.eos

import gg.sona.eos.connect.EosConnect
import gg.sona.eos.internal.RelayLink
import gg.sona.eos.p2p.EosP2P
import gg.sona.eos.rtc.EosRtc
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class EosPlatform private constructor(@JvmField val handle: Long, private val relay: RelayLink) {
    val connect = EosConnect(relay)
    val rtc = EosRtc(relay)
    val p2p = EosP2P(relay)

    /** Runs the answers and notifications that came in since the last tick. */
    fun tick() {
        relay.dispatch()
        rtc.audio.tick()
    }

    /** Ends the platform: its connection to the relay closes. */
    fun release() {
        platforms.remove(handle)
        relay.close()
    }

    companion object {
        private val handles = AtomicLong()

        /** The running platforms by handle, as the SDK's native calls name them. */
        internal val platforms = ConcurrentHashMap<Long, EosPlatform>()

        /** Starts a platform; null when the relay isn't set or can't be reached. */
        fun create(): EosPlatform? =
            RelayLink.open()?.let { EosPlatform(handles.incrementAndGet(), it) }?.also { platforms[it.handle] = it }
    }
}
