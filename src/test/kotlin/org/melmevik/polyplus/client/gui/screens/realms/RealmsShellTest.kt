/*
 * Drives the Realms screen through the shared GUI helpers against the RealmsClient instance. Each
 * test seeds that client's invite or server list before the screen opens, and its finally block
 * removes exactly those entries. Each test opens RealmsMainScreen through openThroughGui and casts
 * the result to the shell. It then waits with tickUntil for the realm list before acting, because
 * loadInvites, answer and refresh take effect only over later ticks. The second test also draws
 * the shell's content to compare where two realm cards sit.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import com.mojang.realmsclient.RealmsMainScreen
import com.mojang.realmsclient.client.RealmsClient
import com.mojang.realmsclient.dto.PendingInvite
import com.mojang.realmsclient.dto.RealmsServer
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** Realms opens as the shell's Realms screen; accepting an invitation there brings its realm into the list. */
class RealmsShellTest {
    @Test
    fun `realms opens in the shell and an accepted invitation adds its realm`() {
        val minecraft = client()
        val realms = RealmsClient.getOrCreate()
        // The invitation id is the key the cleanup removes by, and the realm name is what the
        // accepted invitation must add to the server list.
        realms.invites += PendingInvite("r1-invite", "R1 Isle", "Alex", UUID.randomUUID(), Instant.now())
        try {
            val shell = openThroughGui(RealmsMainScreen(minecraft.screen))
            // The cast on the next line relies on this assertion; the message names whatever
            // opened instead.
            assertTrue(shell is RealmsShellScreen, "opened: $shell")
            shell as RealmsShellScreen
            // The list arrives once the availability check has passed and the shell has subscribed.
            assertTrue(tickUntil { shell.servers != null }, "no realm list")
            shell.loadInvites()
            assertTrue(tickUntil { shell.invites.orEmpty().isNotEmpty() }, "invites: ${shell.invites}")
            // single() fails unless the seeded invitation is the only one listed; true accepts it.
            shell.answer(shell.invites!!.single(), true)
            // The message includes inviteProblem, so an error raised while accepting shows in the
            // failure report.
            assertTrue(tickUntil { shell.servers.orEmpty().any { it.name == "R1 Isle" } }, "realms: ${shell.servers}, invite problem: ${shell.inviteProblem}")
        } finally {
            realms.invites.removeIf { it.invitationId == "r1-invite" }
            realms.servers.removeIf { it.name == "R1 Isle" }
            // Clearing the screen keeps the shell from staying open into the next test.
            minecraft.gui.setScreen(null)
        }
    }

    @Test
    fun `the realm list shows each realm's card under the one before`() {
        val minecraft = client()
        val realms = RealmsClient.getOrCreate()
        for (name in listOf("R8 North", "R8 South")) realms.servers += RealmsServer().apply {
            // Each new id is one above the highest present, so the two added realms never clash
            // with existing ids or each other; an empty list starts them at 1 and 2.
            id = (realms.servers.maxOfOrNull { it.id } ?: 0L) + 1
            this.name = name
            owner = "Alex"
            ownerUUID = UUID.randomUUID()
            state = RealmsServer.State.OPEN
        }
        try {
            val shell = openThroughGui(RealmsMainScreen(minecraft.screen)) as RealmsShellScreen
            // The realm list the game fetched before is fetched again, as the shell's Refresh does.
            assertTrue(tickUntil { shell.servers != null }, "no realm list")
            shell.refresh()
            assertTrue(tickUntil { shell.servers.orEmpty().count { it.name.orEmpty().startsWith("R8 ") } == 2 }, "realms: ${shell.servers}")
            drawn({ shell.HostContent() }) {
                val (north, south) = listOf("R8 North", "R8 South").map { textBounds(it).single() }
                // The cards must stack: South's top may not sit above North's bottom, so
                // overlapping or reversed cards fail.
                assertTrue(south.top >= north.bottom, "North at $north, South at $south")
            }
        } finally {
            realms.servers.removeIf { it.name.orEmpty().startsWith("R8 ") }
            minecraft.gui.setScreen(null)
        }
    }
}
