/*
 * Suspends until a pending colour save's outcome completes, then returns that result.
 */
package org.melmevik.polyplus.client.cosmetics.colors

private suspend fun cosmeticColorsConfirmOutcome(
    entry: ColorSaveLedger.Entry<CosmeticColors.PendingSave>
): Result<Unit> =
    entry.value.outcome.await()
