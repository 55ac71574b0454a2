/*
 * Splits a nearby partner list into pages of eight: the page count is a ceiling division, the
 * current page is Compose state that starts on the preselected partner's page, and slot lookups
 * map page-local indices back into the flat list.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes

/**
 * Paging for a nearby partner list: eight partners per page, with previous/next paging past that.
 */
internal class PartnerPages(val nearby: DuoEmotes.Nearby) {
    /**
     * Ceiling division: 17 partners give (17 + 7) / 8 = 3 pages, and an empty list gives 0.
     */
    val count: Int = (nearby.partners.size + 8 - 1) / 8
    var page: Int by mutableStateOf(if (nearby.preselected < 0) 0 else nearby.preselected / 8)

    /** The partners shown on [page] - empty for a page past the end of the list */
    fun shown(page: Int): List<DuoEmotes.Partner> {
        val from = page * 8
        if (from >= nearby.partners.size) return emptyList()
        return nearby.partners.subList(from, minOf(nearby.partners.size, from + 8))
    }

    /** What slot [index] of the current page shows - null for a slot the page leaves empty or beyond 8 */
    fun partner(index: Int): DuoEmotes.Partner? =
        if (index !in 0 until 8) null else nearby.partners.getOrNull(page * 8 + index)

    /**
     * Slot of the preselected partner on [page], or -1 if there is none; preselected 10 gives 2 on
     * page 1 and -1 on every other page.
     */
    fun preselected(page: Int): Int =
        if (nearby.preselected < 0 || nearby.preselected / 8 != page) -1
        else nearby.preselected % 8

    /** Cycles [step] pages with wraparound, or does nothing for a single page */
    fun cycle(step: Int) {
        if (count <= 1) return
        page = Math.floorMod(page + step, count)
    }
}
