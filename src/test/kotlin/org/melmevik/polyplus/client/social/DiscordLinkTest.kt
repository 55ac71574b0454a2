/*
 * Starts one signed-in backend account before all tests and closes it after them, so the three
 * tests share it and DiscordLink's state. The first test runs the whole link cycle: it starts a
 * link and requests the last consent page the backend recorded, with a username added. It then
 * waits for the link and for the waiting flag to clear, unlinks, and checks the backend lists no
 * links. The second taps the accounts panel's Link account button and waits for a new consent
 * page. The third clears the accepted terms and expects the account API to refuse.
 */
package org.melmevik.polyplus.client.social

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.AccountsPanelContent
import org.melmevik.polyplus.client.gui.rememberAccountsPanelState
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException
import org.melmevik.polyplus.waitFor

class DiscordLinkTest {
    companion object {
        /**
         * Set in start(), which runs before any test; reading it earlier throws.
         */
        private lateinit var services: SignedInBackend
        private val backend get() = services.backend

        @JvmStatic
        @BeforeAll
        fun start() {
            services = SignedInBackend("Alex")
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `linking Discord opens the consent page and waits until the backend lists the link, and unlinking drops it`() {
        DiscordLink.refresh()
        waitFor { DiscordLink.state.value.loaded }
        assertNull(DiscordLink.state.value.link)

        DiscordLink.setJoinServer(false)
        DiscordLink.startLink()
        waitFor { backend.consentPages.isNotEmpty() }
        // The player allows the link in the browser.
        val page = HttpRequest.newBuilder(URI(backend.consentPages.last() + "&username=alex_dc")).build()
        // The consent endpoint must answer 204; the username added to the query is what the link
        // later reports.
        assertEquals(204, HttpClient.newHttpClient().send(page, HttpResponse.BodyHandlers.discarding()).statusCode())
        waitFor { DiscordLink.state.value.link != null }
        assertEquals("alex_dc", DiscordLink.state.value.link!!.username)
        // The link can show before waiting clears, so both are awaited before the notification is
        // checked.
        waitFor { !DiscordLink.state.value.waiting }
        assertTrue(Notifications.shown.any { it.message == "Discord linked as alex_dc" })

        DiscordLink.unlink()
        waitFor { DiscordLink.state.value.link == null && !DiscordLink.state.value.unlinking }
        assertEquals(emptyList<Any>(), runBlocking { AccountApi.links().getOrThrow() })
    }

    @Test
    fun `the accounts panel's Link account starts the link once the row says Not linked`() {
        // Counted before the tap, since earlier tests may have left pages.
        val pages = backend.consentPages.size
        drawn({ AccountsPanelContent(rememberAccountsPanelState()) }) {
            waitFor { shows("Not linked") }
            val button = bounds("Link account")
            tap(button.center.x, button.center.y)
            waitFor { backend.consentPages.size > pages }
        }
        // Cancels the link the tap started, so no pending link is left for other tests.
        DiscordLink.cancelLink()
    }

    @Test
    fun `with online services off the account API is not called`() {
        // With an empty accepted-terms version, online services count as off for the call below.
        PolyPlusConfig.acceptedTermsVersion = ""
        try {
            val result = runBlocking { AccountApi.links() }
            assertTrue(result.exceptionOrNull() is OnlineServicesDisabledException)
        } finally {
            // Marks the terms accepted again, so later tests can reach the backend.
            PolyPlusConfig.acceptedTermsVersion = "1"
        }
    }
}
