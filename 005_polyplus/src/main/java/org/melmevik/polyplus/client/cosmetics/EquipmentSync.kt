/*
 * Confirms a loadout change with the server: confirmEquipment refreshes, retries after short
 * delays, and on failure schedules a later check and may assume the expected loadout;
 * outfitLoadout trims a saved loadout to owned, slot-allowed items.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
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
