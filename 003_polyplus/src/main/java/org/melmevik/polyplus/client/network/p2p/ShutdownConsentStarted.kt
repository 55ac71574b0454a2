/*
 * Shuts down a started bridge, leaving connections and the channel holder untouched.
 */
package org.melmevik.polyplus.client.network.p2p

import org.melmevik.polyplus.client.network.eos.EosSdkBridge

private fun shutdownConsentStarted(started: EosSdkBridge) =
    started.shutdown()
