package org.melmevik.polyplus.client.social

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.AccountApi
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException
import standin.LocalBackend
import standin.SessionServer

class DiscordLinkTest {
    companion object {
        private val session = SessionServer()
        private val backend = LocalBackend(session.url)

        @JvmStatic
        @BeforeAll
        fun start() {
            val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
            val alex = User("Alex", UUID.randomUUID(), "alex-access")
            minecraft.user = alex
            session.addAccount(alex.getName(), alex.getProfileId()!!, alex.getAccessToken())
            System.setProperty("polyplus.sessionserver.url", session.url)
            PolyPlusConfig.apiUrl = backend.url
            runBlocking { PolyAuthorization.reset() }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            backend.close()
            session.close()
        }

        private fun waitFor(what: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(what())
        }
    }

    @Test
    fun `linking Discord opens the consent page and waits until the backend lists the link, and unlinking drops it`() {
        PolyPlusConfig.acceptedTermsVersion = "1"
        PolyPlusConfig.acceptedPrivacyVersion = "1"
        DiscordLink.refresh()
        waitFor { DiscordLink.state.value.loaded }
        assertNull(DiscordLink.state.value.link)

        DiscordLink.setJoinServer(false)
        DiscordLink.startLink()
        waitFor { backend.consentPages.isNotEmpty() }
        // The player allows the link in the browser.
        val page = HttpRequest.newBuilder(URI(backend.consentPages.last() + "&username=alex_dc")).build()
        assertEquals(204, HttpClient.newHttpClient().send(page, HttpResponse.BodyHandlers.discarding()).statusCode())
        waitFor { DiscordLink.state.value.link != null }
        assertEquals("alex_dc", DiscordLink.state.value.link!!.username)
        assertTrue(!DiscordLink.state.value.waiting)
        assertTrue(Notifications.shown.any { it.message == "Discord linked as alex_dc" })

        DiscordLink.unlink()
        waitFor { DiscordLink.state.value.link == null && !DiscordLink.state.value.unlinking }
        assertEquals(emptyList<Any>(), runBlocking { AccountApi.links().getOrThrow() })
    }

    @Test
    fun `with online services off the account API is not called`() {
        PolyPlusConfig.acceptedTermsVersion = ""
        try {
            val result = runBlocking { AccountApi.links() }
            assertTrue(result.exceptionOrNull() is OnlineServicesDisabledException)
        } finally {
            PolyPlusConfig.acceptedTermsVersion = "1"
        }
    }
}
