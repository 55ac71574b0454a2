/*
 * Tests PolyAuthorization against one signed-in backend shared by every test. The first test signs
 * in, checks that the token is cached and that the mod report is uploaded, then expires tokens to
 * see an authorized request renew and retry. The second has two coroutines meet a renewal so that
 * only one of them renews. The third signs in with an access token the session server refuses and
 * checks that the refusal is remembered. Each test first calls reset so it starts without a cached
 * token, and the third restores the user and the session URL it changed.
 */
package org.melmevik.polyplus.client.network.http

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

class SignInTest {
    companion object {
        private lateinit var services: SignedInBackend
        private val backend get() = services.backend
        private val steve get() = services.steve

        @JvmStatic
        @BeforeAll
        fun start() {
            // One backend for the whole class, started before the first test and closed after the
            // last.
            services = SignedInBackend()
        }

        @JvmStatic
        @AfterAll
        fun stop() = services.close()
    }

    @Test
    fun `signing in joins the session server, reports the mods and refreshes a refused token`() = runBlocking<Unit> {
        PolyAuthorization.reset()
        val token = PolyAuthorization.current()
        // Cached for the same account: no second sign-in.
        assertEquals(token, PolyAuthorization.current())
        // The mod report runs in the background once signed in.
        repeat(100) { if (backend.uploads.none { it.path == "/account/mods" }) Thread.sleep(20) }
        val report = backend.uploads.single { it.path == "/account/mods" }
        assertEquals(steve.getProfileId(), report.account)
        // The report body must name this mod's id in quotes.
        assertTrue("\"polyplus\"" in report.body.decodeToString())

        backend.expireTokens()
        // The backend now refuses the cached token; a 204 shows that postAuthorized signed in
        // again and retried with a new token.
        val answer = PolyPlusClient.HTTP.postAuthorized("${PolyPlusConfig.apiUrl}/account/perf") { setBody("{}") }
        assertEquals(204, answer.status.value)
        assertNotEquals(token, PolyAuthorization.current())
    }

    @Test
    fun `a second caller refused with the replaced token gets the new one without renewing it again`() = runBlocking<Unit> {
        PolyAuthorization.reset()
        val token = PolyAuthorization.current()
        val handed = CompletableDeferred<Unit>()
        val renewed = CompletableDeferred<Unit>()
        // runBlocking runs on one thread, so this coroutine starts only when the main one suspends
        // at handed.await and reads the original token first.
        val other = async {
            assertEquals(token, PolyAuthorization.current())
            handed.complete(Unit)
            renewed.await()
            // Called only after the main coroutine has renewed, so it must get that fresh token
            // back without signing in again.
            PolyAuthorization.refresh()
        }
        handed.await()
        backend.expireTokens()
        val fresh = PolyAuthorization.refresh()
        renewed.complete(Unit)
        assertEquals(fresh, other.await())
        // A plain post carrying the fresh token checks that the backend takes it.
        val answer = PolyPlusClient.HTTP.post("${PolyPlusConfig.apiUrl}/account/perf") { bearerAuth(fresh); setBody("{}") }
        assertEquals(204, answer.status.value)
    }

    @Test
    fun `a token the session server refuses is not sent again`() = runBlocking<Unit> {
        PolyAuthorization.reset()
        // A random id with an access token the session server does not know makes the sign-in
        // fail.
        Minecraft.getInstance().user = User("Alex", UUID.randomUUID(), "unknown-access")
        try {
            assertThrows(PolyAuthorization.SessionRejectedException::class.java) { runBlocking { PolyAuthorization.current() } }
            // With no session server to reach, the second try fails on the remembered token, not on the network.
            System.setProperty("polyplus.sessionserver.url", "http://localhost:1")
            assertThrows(PolyAuthorization.SessionRejectedException::class.java) { runBlocking { PolyAuthorization.current() } }
        } finally {
            Minecraft.getInstance().user = steve
            // Puts back the session URL the backend was set up with, so later tests sign in
            // normally.
            System.setProperty("polyplus.sessionserver.url", services.sessionUrl)
        }
    }
}
