/*
 * Confirms a loadout change with the server: confirmEquipment refreshes, retries after short
 * delays, and on failure schedules a later check and may assume the expected loadout;
 * outfitLoadout trims a saved loadout to owned, slot-allowed items.
 */
package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.melmevik.polyplus.client.cosmetics.colors.LookQueue
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/**
 * When to re-ask the server for the loadout right after a change.
 */
internal val EQUIPMENT_RETRY_MS = listOf(500L, 1_500L)

/**
 * Bounds all refreshes and pauses together.
 */
internal const val EQUIPMENT_CONFIRM_MS = 5_000L

/**
 * After an assumed change, when to check again whether the server settled the way it was assumed.
 * Further out than [EQUIPMENT_RETRY_MS] because nobody is waiting.
 */
internal val EQUIPMENT_RECONCILE_MS = listOf(5_000L, 15_000L, 30_000L, 60_000L, 120_000L)

/**
 * The saved loadout narrowed to what is owned and still allowed in its slot.
 */
internal fun outfitLoadout(
    equipped: Map<BodySlot, Int>,
    owned: Set<Int>,
    allows: (Int, BodySlot) -> Boolean
): Map<BodySlot, Int> = equipped.filter { (slot, id) -> id in owned && allows(id, slot) }

/**
 * The change has been accepted. Establish the real state:
 *
 * 1. refresh, then retry the refresh after each of the [retryDelays] until one succeeds
 * 2. if none succeeds, schedule a later check with [reconcileLater]
 * 3. without an [expected] outcome, change nothing and return the failure
 * 4. with one, [assume] it and return a success
 *
 * All refresh attempts together are bounded by [deadline] milliseconds.
 */
internal suspend fun confirmEquipment(
    refresh: suspend () -> Result<Unit>,
    expected: Map<BodySlot, Int>?,
    assume: suspend (Map<BodySlot, Int>) -> Unit,
    reconcileLater: () -> Unit,
    retryDelays: List<Long> = EQUIPMENT_RETRY_MS,
    pause: suspend (Long) -> Unit = { delay(it) },
    deadline: Long = EQUIPMENT_CONFIRM_MS
): Result<Unit> {
    // Kept if the deadline expires before any refresh returns; if it expires later, the last
    // refresh failure remains.
    var result: Result<Unit> = Result.failure(EquipmentRefreshTimedOut())
    withTimeoutOrNull(deadline) {
        result = refresh()
        for (wait in retryDelays) {
            // With delays 500 and 1500, at most three refreshes run, near 0, 500 and 2000 ms.
            if (result.isSuccess) return@withTimeoutOrNull
            pause(wait)
            result = refresh()
        }
    }

    if (result.isSuccess) return result

    // Runs even when no expected loadout exists.
    reconcileLater()
    if (expected == null) return result

    // Reported as success though no refresh confirmed it.
    assume(expected)
    return Result.success(Unit)
}

/*
 * Coordinates equipment confirmation. confirm passes a refresh wrapper and the reconcileLater
 * callback into confirmEquipment, and only on success does it publish and then launch load on the
 * scope. The stale and reconciling flags are shared by the foreground path and the background
 * reconciler. Any successful refresh through refreshed clears stale, which stops the reconciler at
 * its next check. The reconciler's refresh and publish run inside the queue, so they are
 * serialized with sync calls.
 */

/**
 * Confirms equipment changes against the server and, when a confirmation fails, keeps retrying
 * in the background until a refresh succeeds. Successful confirmations publish the local state
 * and then load it asynchronously.
 */
internal class EquipmentSync(
    private val scope: CoroutineScope,
    private val queue: LookQueue,
    private val refresh: suspend () -> Result<Unit>,
    private val assume: suspend (Map<BodySlot, Int>) -> Unit,
    private val publish: suspend () -> Unit,
    private val load: suspend () -> Unit,
    private val retryDelays: List<Long> = EQUIPMENT_RETRY_MS,
    private val reconcileDelays: List<Long> = EQUIPMENT_RECONCILE_MS,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val deadline: Long = 5000L,
) {
    /**
     * Set when the local ledger may differ from the server; cleared by any successful refresh.
     */
    private val stale = AtomicBoolean(false)

    /** Ensures only one background reconciler runs at a time. */
    private val reconciling = AtomicBoolean(false)

    suspend fun confirm(expected: Map<BodySlot, Int>? = null): Result<Unit> {
        val result = confirmEquipment(
            refresh = ::refreshed,
            expected = expected,
            assume = assume,
            // Keep the foreground bounded; the reconciler owns slower retries.
            reconcileLater = ::reconcileLater,
            retryDelays = retryDelays,
            pause = pause,
            deadline = deadline,
        )
        // A failed result is returned unchanged, with no publish or load.
        if (!result.isSuccess) return result
        // publish is awaited before load is launched, so load always starts after publish returns.
        publish()
        loadLater()
        return result
    }

    /**
     * Runs confirm() inside the equipment queue.
     */
    suspend fun sync(): Result<Unit> = queue.run { confirm() }

    private suspend fun refreshed(): Result<Unit> {
        val result = refresh()
        // Because every refresh goes through this wrapper, a success on either the foreground or
        // the background path clears stale.
        if (result.isSuccess) stale.set(false)
        return result
    }

    private fun loadLater() {
        scope.launch { load() }
    }

    /**
     * Marks the ledger stale and starts a single background reconciler that retries after each
     * of reconcileDelays until a refresh succeeds or the ledger is no longer stale.
     */
    private fun reconcileLater() {
        stale.set(true)
        // Only the caller that flips reconciling from false to true launches a loop. Later
        // failures just set stale again, and the running loop picks that up.
        if (!reconciling.compareAndSet(false, true)) return

        scope.launch {
            var settled = false
            try {
                for (wait in reconcileDelays) {
                    pause(wait)
                    if (!stale.get()) { settled = true; return@launch }
                    val synced = queue.run {
                        // stale is checked again inside the queue because a confirm holding the
                        // queue may have refreshed successfully while this block waited.
                        if (!stale.get()) return@run Result.success(false)
                        // A refresh that exceeds deadline is treated as a failure, so the loop
                        // moves on to its next delay.
                        val refreshResult = withTimeoutOrNull(deadline) { refreshed() }
                            ?: Result.failure(EquipmentRefreshTimedOut())
                        if (refreshResult.isFailure) return@run Result.failure(refreshResult.exceptionOrNull()!!)
                        publish()
                        Result.success(true)
                    }
                    // true means this loop refreshed and published, while false means another
                    // refresh had already cleared stale. Both outcomes end the loop. A failure
                    // continues it, and after the last delay the loop exits with stale still set.
                    if (synced.getOrNull() == true) loadLater()
                    if (synced.isSuccess) { settled = true; return@launch }
                }
            } finally {
                // Allow a later failure to start a new reconciler.
                reconciling.set(false)
                // A failure that arrived while this loop was ending found it still running.
                if (settled && stale.get()) reconcileLater()
            }
        }
    }
}
