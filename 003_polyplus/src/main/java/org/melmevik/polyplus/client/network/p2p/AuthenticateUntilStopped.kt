/*
 * Keeps a bridge authenticated while it stays the session manager's current bridge,
 * re-authenticating after each success and retrying after each failure.
 */
package org.melmevik.polyplus.client.network.p2p

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.melmevik.polyplus.client.network.reconnectDelay
import org.melmevik.polyplus.client.network.eos.EosSdkBridge

private suspend fun authenticateUntilStopped(bridge: EosSdkBridge) {
	var failures = 0
	while (true) {
		// Checked before every attempt, so a replaced bridge stops its loop after the pending
		// delay ends.
		if (!P2PSessionManager.isCurrent(bridge)) return
		if (P2PSessionManager.authenticateOnce(bridge, failures)) {
			// Reset so the delay after a later failure is computed from a count of 1.
			failures = 0
			// Re-authenticate every 50 minutes
			delay(3_000_000L.toDuration(DurationUnit.MILLISECONDS))
		} else {
			failures++
			delay(reconnectDelay(failures).toDuration(DurationUnit.MILLISECONDS))
		}
	}
}
