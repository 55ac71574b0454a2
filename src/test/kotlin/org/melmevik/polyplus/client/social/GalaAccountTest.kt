/*
 * Runs the Gala account's browser sign-in against a LocalBackend, whose accounts service is chosen
 * through the polyplus.accounts.url property. The game folder is moved to a temporary directory
 * for the run. The test completes the sign-in page itself, checks the account's name and its
 * NexGems balance, and checks that signing out resets the balance to 0. The finally block signs
 * out and restores the property, backend and game folder even when an assertion fails.
 */
package org.melmevik.polyplus.client.social

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.cosmetics.NexGemsService
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.waitFor
import standin.LocalBackend

/** The Gala account's browser sign-in runs against the accounts service the setting points at, with its balance. */
class GalaAccountTest {
    @Test
    fun `the browser sign-in signs the Gala account in from its page, with its balance, and signing out forgets it`() {
        client()
        val gameDir = FabricLoader.getInstance().gameDir
        // The previous game folder is kept so finally can restore it; account data written during
        // the test lands in the temporary one.
        FabricLoader.getInstance().setGameDir(Files.createTempDirectory("gala-account"))
        val backend = LocalBackend(null)
        System.setProperty("polyplus.accounts.url", backend.url)
        try {
            backend.galaAccounts.addAccount("Nova", balance = 120)
            GalaAccountService.startBrowserLogin()
            // startBrowserLogin returns before any page is recorded; waiting here keeps last()
            // below from reading an empty list.
            waitFor { backend.galaAccounts.signInPages.isNotEmpty() }
            // The player signs in on the page the client opened.
            val page = HttpRequest.newBuilder(URI("${backend.galaAccounts.signInPages.last()}&username=Nova")).build()
            assertEquals(200, HttpClient.newHttpClient().send(page, HttpResponse.BodyHandlers.discarding()).statusCode())
            waitFor { GalaAccountService.isSignedIn }
            assertEquals("Nova", GalaAccountService.account!!.username)
            assertEquals(120, NexGemsService.balance)
            GalaAccountService.signOut()
            assertEquals(0, NexGemsService.balance)
        } finally {
            GalaAccountService.signOut()
            System.clearProperty("polyplus.accounts.url")
            backend.close()
            FabricLoader.getInstance().setGameDir(gameDir)
        }
    }
}
