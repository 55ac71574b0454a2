/*
 * Tests the snapshot that splits featured servers into a plain featured list and a sponsored list
 * by their campaign's time window, and the main menu helper that picks one server from the same
 * snapshot. Times are plain numbers, so the windows can be checked at fixed points such as 150 and
 * 200. Dismissals are kept on the snapshot as separate sets: by address, by campaign, and by
 * campaign for the main menu only.
 */
package org.melmevik.polyplus.client.featured

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The featured/sponsored split the server list and the main menu's featured card rest on. */
class FeaturedSnapshotTest {
    /**
     * Builds a campaign titled after its id; a null start or end leaves that side of the window
     * open.
     */
    private fun campaign(id: String, startsAt: Long? = null, endsAt: Long? = null, dismissible: Boolean = true) =
        FeaturedCampaign(id, "Title $id", startsAt = startsAt, endsAt = endsAt, dismissibleInMainMenu = dismissible)

    @Test
    fun `a running campaign makes a server sponsored, dismissals hide it where they were made`() {
        val plain = FeaturedServer("a", "Plain", "plain.example.org")
        val running = FeaturedServer("b", "Running", "run.example.org", campaign("c1", startsAt = 100, endsAt = 200))
        val later = FeaturedServer("c", "Later", "later.example.org", campaign("c2", startsAt = 300))
        val snapshot = FeaturedServersSnapshot(listOf(plain, running, later))
        // At 150 only the campaign from 100 to 200 is running; the one starting at 300 has not
        // begun, so its server stays plain featured.
        assertEquals(listOf(plain, later), snapshot.featuredServers(150))
        assertEquals(listOf(running), snapshot.sponsoredServers(150))
        // At 200 the end bound is excluded, so the running campaign has ended and all three
        // servers are plain featured.
        assertEquals(listOf(plain, running, later), snapshot.featuredServers(200))

        // The address dismissal hides plain and the campaign dismissal hides running, so both
        // lists come out empty.
        val dismissed = FeaturedServersSnapshot(listOf(plain, running), dismissedAddresses = setOf("plain.example.org"), dismissedCampaigns = setOf("c1"))
        assertEquals(emptyList<FeaturedServer>(), dismissed.featuredServers(150))
        assertEquals(emptyList<FeaturedServer>(), dismissed.sponsoredServers(150))
    }

    @Test
    fun `the main menu shows the first running campaign not dismissed there, and only dismissible ones go`() {
        val now = System.currentTimeMillis()
        val first = FeaturedServer("a", "First", "first.example.org", campaign("m1", startsAt = now - 1000, dismissible = false))
        val second = FeaturedServer("b", "Second", "second.example.org", campaign("m2", endsAt = now + 60_000))
        assertEquals(first, MainMenuFeaturedServer.current(FeaturedServersSnapshot(listOf(first, second))))
        // The main menu dismissal set still skips first even though it is not dismissible there,
        // and second, with no start and a later end, counts as running.
        assertEquals(second, MainMenuFeaturedServer.current(FeaturedServersSnapshot(listOf(first, second), dismissedInMainMenu = setOf("m1"))))
        assertEquals(false, MainMenuFeaturedServer.isDismissible(first))
        assertEquals(true, MainMenuFeaturedServer.isDismissible(second))
    }
}
