/*
 * Tests how accepting the legal documents turns on online features. The first test serves the
 * documents from a local backend and checks that relative and absolute URLs resolve, then accepts
 * them and waits for the featured servers. The second waits for the start-up cosmetics refresh to
 * settle, clears consent, and checks that acceptance loads the catalogue and owned emotes. The
 * third points Sentry at a local HTTP server and counts envelopes sent before and after consent.
 * Consent is held in PolyPlusConfig's accepted versions, which each test changes.
 */
package org.melmevik.polyplus.client.legal

import com.sun.net.httpserver.HttpServer
import io.sentry.Sentry
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusSentry
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.loadLegalDocuments
import org.melmevik.polyplus.client.privacy.PrivacyEnforcement
import org.melmevik.polyplus.privacy.PrivacyConsent
import org.melmevik.polyplus.waitFor
import standin.LocalBackend

class ConsentTest {
    @Test
    fun `the published terms load from the backend and accepting them turns online services on and loads the featured servers`() = runBlocking {
        LocalBackend(null).use { backend ->
            val apiUrl = PolyPlusConfig.apiUrl
            // Requests go to the local backend until finally restores the previous API URL.
            PolyPlusConfig.apiUrl = backend.url
            // Blanking both accepted versions starts the player without consent.
            PolyPlusConfig.acceptedTermsVersion = ""
            PolyPlusConfig.acceptedPrivacyVersion = ""
            try {
                // Nothing published yet: the load fails and can be retried.
                assertTrue(LegalDocuments.load().isFailure)
                // A relative terms path and an absolute privacy URL cover both ways a URL is
                // resolved.
                backend.legalDocuments = """{"version":"2026-03","termsUrl":"legal/terms","privacyUrl":"https://vendor.example/privacy"}"""
                PolyPlusClient.loadLegalDocuments()
                val document = LegalDocuments.load().getOrThrow()
                // The relative path is joined to the backend's URL with a slash, so legal/terms
                // becomes the backend URL plus /legal/terms.
                assertEquals("${backend.url}/legal/terms", document.resolvedTermsUrl)
                assertEquals("https://vendor.example/privacy", document.resolvedPrivacyUrl)

                // Loading the documents alone must not grant consent.
                assertFalse(PrivacyConsent.allowsOnlineServices())
                // The featured list is served before acceptance so the load that acceptance starts
                // finds it.
                backend.featuredServers = """[{"id":"consent","name":"Consent Hub","address":"hub.consent.example"}]"""
                PrivacyEnforcement.acceptDocuments(document.version, document.resolvedPrivacyVersion)
                assertTrue(PrivacyConsent.allowsOnlineServices())
                // The lobby's featured card, empty before consent, fills from this load.
                waitFor { FeaturedServers.servers.any { it.name == "Consent Hub" } }
                // The accepted privacy version recorded is the published document's version
                // string.
                assertEquals("2026-03", PolyPlusConfig.acceptedPrivacyVersion)
            } finally {
                PolyPlusConfig.apiUrl = apiUrl
            }
        }
    }

    @Test
    fun `accepting the terms loads the cosmetic catalogue and the player's emotes, as a start with consent given does`() {
        SignedInBackend().use { services ->
            // The start's load (consent kept in the game folder) ends first; then the player has not consented yet.
            waitFor { !PolyPlusClient.cosmeticsRefreshInProgress.get() && !PolyPlusClient.cosmeticsRefreshQueued.get() }
            PolyPlusConfig.acceptedTermsVersion = ""
            // Resetting the catalogue means only the load started by acceptance can list it again.
            CosmeticCatalog.reset()
            services.backend.publishCosmetic(61, "emote", "Wave", "emote", CosmeticCatalogTest.bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(services.steve.getProfileId()!!, 61)
            PrivacyEnforcement.acceptDocuments("1", "1")
            // The owned emotes must be exactly cosmetic 61, the one granted above.
            waitFor { CosmeticCatalog.isCatalogListed() && CosmeticCatalog.ownedEmoteIds() == setOf(61) }
        }
    }

    @Test
    fun `crash reports reach the DSN only once the player allows online services`() {
        val envelopes = AtomicInteger()
        // Port 0 takes a free port; every request to any path counts as one envelope and gets 200
        // with no body (length -1).
        val dsn = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.use { envelopes.incrementAndGet(); it.sendResponseHeaders(200, -1) } }
            start()
        }
        val accepted = PolyPlusConfig.acceptedTermsVersion to PolyPlusConfig.acceptedPrivacyVersion
        // Set before initialize runs, in Sentry's DSN form with a key before the @ and project 1
        // as the path.
        System.setProperty("polyplus.sentry.dsn", "http://key@127.0.0.1:${dsn.address.port}/1")
        try {
            PolyPlusSentry.initialize()
            // "Not now" on the consent card.
            PolyPlusConfig.acceptedTermsVersion = ""
            PolyPlusSentry.activeHub()!!.captureMessage("declined")
            // flush waits up to 2000 ms, so an envelope sent while declined would already be
            // counted by the check.
            Sentry.flush(2000)
            assertEquals(0, envelopes.get())
            PolyPlusConfig.acceptedTermsVersion = "1"
            PolyPlusConfig.acceptedPrivacyVersion = "1"
            PolyPlusSentry.activeHub()!!.captureMessage("allowed")
            Sentry.flush(2000)
            // More than zero, since one captured message may produce more than one request.
            assertTrue(envelopes.get() > 0)
        } finally {
            // Sentry is closed before the property and the accepted versions are restored.
            Sentry.close()
            System.clearProperty("polyplus.sentry.dsn")
            PolyPlusConfig.acceptedTermsVersion = accepted.first
            PolyPlusConfig.acceptedPrivacyVersion = accepted.second
            dsn.stop(0)
        }
    }
}
