/*
 * Adds an event to a signed-in backend with one slot open now and one opening in 23 hours, and
 * loads it through EventsRepository. It renders the lobby's Events page in an ImageComposeScene
 * driven by a UiThread and clicks Claim reward. It then checks that the claim count rose by one,
 * that the today slot granted cosmetic 21 and that a reveal is staged. Clicking Done must then
 * clear the reveal within 60 rendered frames. Reduced motion, the repository and the backend
 * services are all restored in finally.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.events.EventsRepository
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.tickUntil
import standin.EventsRoutes

/** The lobby's Events page claims the open reward with its button, and the reveal that follows closes with Done. */
class EventsPageTest {
    @Test
    fun `the Events page claims the open reward, and its reveal closes with Done`() {
        val services = SignedInBackend("Cleo")
        val now = Instant.now()
        val hour = ChronoUnit.HOURS
        // Event 9 runs from an hour ago to 48 hours ahead; only "today" (-1h to +23h) contains
        // now, so it is the slot the button claims, while "tomorrow" starts at +23h.
        services.backend.events.events += EventsRoutes.Event(
            9, "Spring", now.minus(1, hour), now.plus(48, hour),
            listOf(
                EventsRoutes.Slot("today", now.minus(1, hour), now.plus(23, hour), EventsRoutes.Reward("cosmetic", 21, "Cap")),
                EventsRoutes.Slot("tomorrow", now.plus(23, hour), now.plus(47, hour), EventsRoutes.Reward("cosmetic", 22, "Scarf")),
            ),
        )
        val reduced = Motion.reduced
        // Reduced motion is switched on for the whole run; the saved value goes back in finally.
        Motion.reduced = true
        try {
            onboarded {
                EventsRepository.refresh(force = true)
                // The assertion fails if tickUntil gives up before the repository has finished
                // loading.
                assertTrue(tickUntil { EventsRepository.loaded && !EventsRepository.loading })
                // The baseline is taken after loading, so the +1 check counts only the click.
                val claims = EventsRepository.claims
                val ui = UiThread()
                val scene = ImageComposeScene(1600, 900, Density(1f), ui) { PolyPlusLobbyScreen(LobbyPage.Events).HostContent() }
                try {
                    // The page shows the open slot first; its button claims it.
                    Drawn(scene, ui).click("Claim reward")
                    // claiming == null means no claim is still in flight, so opened reflects the
                    // finished claim.
                    assertTrue(tickUntil { EventsRepository.claims == claims + 1 && EventsRepository.claiming == null })
                    assertEquals(listOf(21), EventsRepository.opened!!.slots.single { it.slot == "today" }.granted!!.cosmeticIds)
                    assertNotNull(EventsStage.reveal())
                    // The lobby's root shows the reveal over the page, Done beside Equip now (each its half of the row);
                    // Done fades it out and dismisses it.
                    Drawn(scene, ui).apply { assertEquals(bounds("Equip now").width, bounds("Done").width, 1f) }.click("Done")
                    // Each pass drains queued UI work, then renders at frame × 50 ms; 60 frames
                    // give the fade up to 3 seconds of scene time, and the loop stops as soon as
                    // the reveal is gone.
                    var frame = 0L
                    while (EventsStage.reveal() != null && frame < 60) {
                        ui.drain()
                        scene.render(++frame * 50_000_000L)
                    }
                    assertNull(EventsStage.reveal())
                } finally {
                    scene.close()
                }
            }
        } finally {
            Motion.reduced = reduced
            EventsRepository.reset()
            services.close()
        }
    }
}
