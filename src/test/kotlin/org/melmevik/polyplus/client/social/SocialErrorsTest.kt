/*
 * Checks how SocialErrors routes an error. With no on-screen host shown, each emit becomes a
 * notification: a cause of OnlineServicesDisabledException gets the text that names the remedy,
 * and other causes keep the given title. After hostShown, an emit goes out on the events flow and
 * makes no notification. The finally block calls hostHidden to put routing back for later tests.
 */
package org.melmevik.polyplus.client.social

import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException

class SocialErrorsTest {
    @Test
    fun `a social error goes to the on-screen host while one shows, else to a notification that names what the player can do`() {
        KnotClient.start()
        SocialErrors.emit("Couldn't add friend", OnlineServicesDisabledException())
        SocialErrors.emit("Couldn't add friend", IOException("offline"))
        // takeLast(2) reads only the two notifications caused just above, whatever earlier tests
        // left in the shared list.
        val shown = Notifications.shown.takeLast(2).map { it.message }
        assertEquals(listOf("Online features are off. Turn them on under Privacy in Gala Client settings.", "Couldn't add friend"), shown)

        SocialErrors.hostShown()
        try {
            runBlocking {
                // UNDISPATCHED runs the collector until it suspends in first(), so it is already
                // waiting on events when emit runs below.
                val next = async(start = CoroutineStart.UNDISPATCHED) { SocialErrors.events.first() }
                SocialErrors.emit("Couldn't join")
                assertEquals("Couldn't join", next.await())
            }
            assertTrue(Notifications.shown.none { it.message == "Couldn't join" })
        } finally {
            SocialErrors.hostHidden()
        }
    }
}
