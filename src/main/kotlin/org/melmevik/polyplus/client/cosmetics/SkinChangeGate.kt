/*
 * Counts open skin-change flushes in a state flow, updated atomically, and lets callers suspend
 * until the count reaches zero.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** Counts skin changes in progress; [settled] waits until none is open. */
class SkinChangeGate {
    private val pending = MutableStateFlow(0)

    /** Open the gate for one more flush until the matching [end]. */
    fun begin() = pending.update { it + 1 }

    /** Close one flush, no-op when already closed. */
    fun end() = pending.update { (it - 1).coerceAtLeast(0) }

    /** Suspend until every open flush closed. */
    suspend fun settled() {
        // Returns at once when nothing is open.
        pending.first { it == 0 }
    }
}
