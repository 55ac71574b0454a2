// Stand-in for the EOS SDK Java bindings' platform (Epic Online Services, gg.sona.eos; not served by a
// registry). The SDK talks to Epic's servers through a native library this build doesn't ship: the platform
// holds its handle and its RTC and P2P interfaces, which answer EosResult.NotConfigured.
package gg.sona.eos

import gg.sona.eos.p2p.EosP2P
import gg.sona.eos.rtc.EosRtc

class EosPlatform(@JvmField val handle: Long) {
    val rtc = EosRtc()
    val p2p = EosP2P()
}
