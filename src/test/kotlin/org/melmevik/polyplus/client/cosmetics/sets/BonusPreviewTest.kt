/*
 * Checks BonusPreview's lookup of set bonuses for a list of cosmetic ids. preview asks the backend
 * and keeps the answer, cached reads it back for the same ids, and clear empties the cache so
 * later backend changes are seen.
 */
package org.melmevik.polyplus.client.cosmetics.sets

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle

class BonusPreviewTest {
    @Test
    fun `a set's bonus is previewed for its cosmetics in any order, kept until cleared, and nothing for part of the set`() {
        SignedInBackend("Steve").use { services ->
            services.backend.defineBonus(7, setOf(1, 2), bundle("manifest.json" to "{}"))
            runBlocking {
                // Cleared first because the cache is shared and could hold answers from other
                // tests.
                BonusPreview.clear()
                // The duplicate 2 and the extra id 5 don't stop bonus 7, which needs 1 and 2, from
                // matching.
                val granted = BonusPreview.preview(listOf(2, 1, 5, 2)).getOrThrow()
                assertEquals(listOf(7), granted.map { it.id })
                // A list in another order finds the same cached answer, so the cache key depends
                // neither on order nor on the duplicate.
                assertEquals(granted, BonusPreview.cached(listOf(5, 1, 2)))
                assertEquals(emptyList<Int>(), BonusPreview.preview(listOf(1)).getOrThrow().map { it.id })

                // A bonus offered later is seen once the cache is cleared.
                services.backend.defineBonus(8, setOf(5), bundle("effect.json" to "{}"))
                // Still only 7: the cached answer for these ids is reused, so bonus 8 is not asked
                // for.
                assertEquals(listOf(7), BonusPreview.preview(listOf(1, 2, 5)).getOrThrow().map { it.id })
                BonusPreview.clear()
                assertEquals(listOf(7, 8), BonusPreview.preview(listOf(1, 2, 5)).getOrThrow().map { it.id })
            }
        }
    }
}
