/*
 * Closes live connections and clears the channel holder before shutting down the running bridge.
 */
package org.melmevik.polyplus.client.network.p2p

import org.melmevik.polyplus.client.network.eos.EosSdkBridge

private fun shutdownConsentRunning(running: EosSdkBridge) {
    P2PSessionManager.closeLiveConnections()
    EosP2PChannel.Holder.bridge = null
    running.shutdown()
}
