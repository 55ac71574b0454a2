/*
 * Starts the client and waits for its status poll to raise an error notification naming the
 * services in trouble, then checks the parsed status and the disconnect hint. The wait polls the
 * shown notifications every 20 ms for up to ten seconds, so the test ends as soon as the notice
 * appears, and a timeout fails at the assertion that follows.
 */
package org.melmevik.polyplus.client

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notification
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.status.StatusPage

class StatusNoticesTest {
    @Test
    fun `the started client polls the status page and tells the player of an outage`() {
        KnotClient.start()
        val outage = { n: Notification ->
            n.kind == Notifications.Kind.ERROR && n.message == "Gala Client services with problems: Gala Client."
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (Notifications.shown.toList().none(outage) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(Notifications.shown.any(outage))
        // Only the resources that are not operational are named.
        assertEquals(listOf("Gala Client"), StatusPage.status.value!!.affected)
        assertTrue(StatusPage.disconnectHint().isNotEmpty())
    }
}
