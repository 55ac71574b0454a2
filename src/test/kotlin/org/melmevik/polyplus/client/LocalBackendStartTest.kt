/*
 * Runs client services against the local backend, with SignedInBackend providing signed-in
 * accounts and closed through use. The first test refreshes PartyRepository for a player in no
 * party and expects no party and no new "Couldn't load your party" notification. The second opens
 * a realtime WebSocket with Bea's token beside Alex's own connection. CosmeticCatalog marks Bea a
 * PolyPlus user until that socket closes. The third runs LocalBackend.main, captures stdout to
 * find the -Dpolyplus.api.url it prints, and fetches /legal from that address.
 */
package org.melmevik.polyplus.client

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.websocket.close
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.legal.LegalDocument
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.waitFor
import standin.LocalBackend

/** What a start against the local backend reads: the party (none yet), who else is online, and the legal documents to consent to. */
class LocalBackendStartTest {
    @Test
    fun `a player in no party loads none, without a load error`() {
        SignedInBackend("Alex").use {
            // Counting before and after the refresh keeps notifications from earlier tests out of
            // the result.
            fun loadErrors() = Notifications.shown.count { it.message == "Couldn't load your party" }
            val before = loadErrors()
            runBlocking { PartyRepository.refresh().join() }
            assertNull(PartyRepository.party.value)
            assertEquals(before, loadErrors())
        }
    }

    @Test
    fun `another player's realtime connection marks them a PolyPlus user until it closes`() = runBlocking<Unit> {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            // Signing in as Bea is only to take her token; signing back in as Alex makes
            // PolyConnection reconnect as Alex.
            services.signInAs(bea)
            val beaToken = PolyAuthorization.current()
            services.signInAs(alex)
            PolyConnection.reconnect()
            // Alex's own connection must be online before Bea's socket opens.
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            // A separate client, configured from PolyPlusClient.HTTP with WebSockets installed,
            // opens Bea's socket with her bearer token.
            val beaSocket = PolyPlusClient.HTTP.config { install(WebSockets) }
                .webSocketSession(services.backend.realtime.url) { header("Authorization", "Bearer $beaToken") }
            waitFor { CosmeticCatalog.isPolyPlusUser(bea.getProfileId()!!) }
            beaSocket.close()
            waitFor { !CosmeticCatalog.isPolyPlusUser(bea.getProfileId()!!) }
        }
    }

    @Test
    fun `the backend started as the README says publishes the legal documents`() = runBlocking<Unit> {
        val out = System.out
        val printed = ByteArrayOutputStream()
        // Autoflush is on, so everything main prints is in the buffer when it returns.
        System.setOut(PrintStream(printed, true))
        // main writes the user's Gala account into the game folder its settings name: a folder of this test's.
        val gameDir = System.getProperty("polyplus.gameDir")
        // main writes an account into the game folder its settings name, so it is pointed at a
        // temp folder.
        System.setProperty("polyplus.gameDir", Files.createTempDirectory("backend-main").toString())
        try {
            LocalBackend.main(emptyArray())
        } finally {
            System.setOut(out)
            // The property is cleared if it was absent before, otherwise restored.
            if (gameDir == null) System.clearProperty("polyplus.gameDir") else System.setProperty("polyplus.gameDir", gameDir)
        }
        // The !! fails the test if main printed no -Dpolyplus.api.url line.
        val url = Regex("-Dpolyplus.api.url=(\\S+)").find(printed.toString())!!.groupValues[1]
        val legal = PolyPlusClient.JSON.decodeFromString(LegalDocument.serializer(), PolyPlusClient.HTTP.get("$url/legal").bodyAsText())
        assertEquals("1", legal.resolvedPrivacyVersion)
    }
}
