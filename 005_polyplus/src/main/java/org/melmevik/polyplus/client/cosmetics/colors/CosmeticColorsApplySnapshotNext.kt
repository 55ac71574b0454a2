/*
 * Adapts a ColorSaveLedger into a predicate that is true while the given cosmetic id has a pending
 * save.
 */
package org.melmevik.polyplus.client.cosmetics.colors

private class CosmeticColorsApplySnapshotNext(
    private val ledger: ColorSaveLedger
) : (Int) -> Boolean {
    override fun invoke(id: Int): Boolean = ledger.hasPending(id)
}
