/*
 * Closes live connections, clears the channel holder, shuts down the old bridge with false, then
 * applies consent.
 */
package org.melmevik.polyplus.client.network.p2p

import org.melmevik.polyplus.client.network.eos.EosSdkBridge

private fun restartWithConsent(old: EosSdkBridge) {
    P2PSessionManager.closeLiveConnections()
    EosP2PChannel.Holder.bridge = null
    old.shutdown(false)
    P2PSessionManager.applyConsent()
}
