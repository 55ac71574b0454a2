/*
 * Exercises the events repository against a signed-in local backend that the whole class shares:
 * it is started once before the tests and closed after them, with the repository reset first. The
 * test seeds one event whose three slots lie in the past, the present and the future relative to
 * now, refreshes, claims every slot and checks that only the current one is granted and announced.
 * It then reloads and replays a claim from the old slot data, checking that the server's conflict
 * reaches the player as a notification and that the slot ends up claimed.
 */
package org.melmevik.polyplus.client.events

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.network.http.responses.SlotStatus
import standin.EventsRoutes

class EventsTest {
    companion object {
        /**
         * lateinit because JUnit runs start before any test; reading it earlier throws.
         */
        private lateinit var services: SignedInBackend
        private val backend get() = services.backend

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend("Cleo")
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // The repository is a shared object, so it is reset before the backend closes to keep
            // its loaded event and claim count out of other test classes.
            EventsRepository.reset()
            services.close()
        }
    }

    @Test
    fun `an open slot is claimed once, and a claim the server refuses tells the player why`() {
        val now = Instant.now()
        val hour = ChronoUnit.HOURS
        // Worked windows: yesterday ran from 26 h ago to 2 h ago, today runs from 1 h ago to 23 h
        // ahead and tomorrow from 23 h to 47 h ahead, so at now only today is open; the event
        // spans 1 h ago to 48 h ahead and counts as running.
        backend.events.events += EventsRoutes.Event(
            7, "Winter", now.minus(1, hour), now.plus(48, hour),
            listOf(
                EventsRoutes.Slot("yesterday", now.minus(26, hour), now.minus(2, hour), EventsRoutes.Reward("cosmetic", 11, "Scarf")),
                EventsRoutes.Slot("today", now.minus(1, hour), now.plus(23, hour), EventsRoutes.Reward("cosmetic", 12, "Hat")),
                EventsRoutes.Slot("tomorrow", now.plus(23, hour), now.plus(47, hour), EventsRoutes.Reward("cosmetic", 13, "Mittens")),
            ),
        )
        EventsRepository.refresh(force = true)
        // The load completes asynchronously, so the test ticks until a result is in and loading
        // has stopped.
        assertTrue(tickUntil { EventsRepository.loaded && !EventsRepository.loading })
        val event = EventsRepository.running().single()
        // The count is 1 because only the today slot can be claimed.
        assertEquals(1, EventsRepository.readyCount())

        // Only the open slot is claimed; the missed and upcoming ones send nothing.
        for (slot in event.slots) EventsRepository.claim(event, slot)
        // claims counting exactly 1 shows that the two closed slots sent nothing.
        assertTrue(tickUntil { EventsRepository.claiming == null && EventsRepository.claims == 1 })
        assertEquals(listOf(12), EventsRepository.opened!!.slots.single { it.slot == "today" }.granted!!.cosmeticIds)
        assertTrue("Reward claimed" in A11y.announced)
        // Once claimed, the open slot is no longer ready, so the count drops to 0.
        assertEquals(0, EventsRepository.readyCount())

        // A claim from data older than the claim (as from another client): the backend's 409
        // becomes the player's message, and the slot shows as claimed.
        val stale = event.slots.single { it.slot == "today" }
        // Resetting drops the repository's memory of the claim, leaving the server as the only
        // thing that refuses a second one.
        EventsRepository.reset()
        EventsRepository.refresh(force = true)
        assertTrue(tickUntil { EventsRepository.loaded })
        EventsRepository.claim(event, stale)
        assertTrue(tickUntil { Notifications.shown.any { it.message == "You already claimed this one." } })
        assertTrue(tickUntil { EventsRepository.running().single().slots.single { it.slot == "today" }.status == SlotStatus.Claimed })
    }
}
