/*
 * Rate-limits replays using nanosecond timestamps from the caller; the first call always passes,
 * because armed starts false.
 */
package org.melmevik.polyplus.client.lobby

/**
 * Replay cooldown for the lobby celebration.
 *
 * Once a call has been accepted, every later call inside [windowNanos]
 * is refused. Refused calls do not restart the cooldown.
 */
internal class CelebrationGate(private val windowNanos: Long) {
	private var armed = false
	private var acceptedAt = 0L

	fun accept(now: Long): Boolean {
		// With a window of 100 and an accept at 0, a call at 99 is refused and one at 100 passes.
		if (armed && now - acceptedAt < windowNanos) return false
		armed = true
		acceptedAt = now
		return true
	}
}
