package org.melmevik.polyplus.client.network.eos

import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * Whether the EOS SDK can run here: its platform started (P2PSessionManager.start). Where it didn't,
 * voice and hosting say why.
 */
object EosNativeSupport {
    val unsupportedReason: String? get() = if (P2PSessionManager.platformStarted) null else P2PSessionManager.NO_SDK
}
