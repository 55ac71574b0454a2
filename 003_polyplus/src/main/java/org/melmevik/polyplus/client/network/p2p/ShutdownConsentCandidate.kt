/*
 * Shuts down a consent candidate bridge, leaving connections and the channel holder untouched.
 */
package org.melmevik.polyplus.client.network.p2p

import org.melmevik.polyplus.client.network.eos.EosSdkBridge

private fun shutdownConsentCandidate(candidate: EosSdkBridge) =
    candidate.shutdown()
