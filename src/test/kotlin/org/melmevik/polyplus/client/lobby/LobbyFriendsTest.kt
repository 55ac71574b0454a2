/*
 * Checks that LobbyFriends reads a friends file from the game directory and casts only the online
 * friend into the lobby's background, under the name the signed-in backend gives them. The test
 * points the loader's game directory at a temporary folder holding the file, refreshes, then polls
 * the cast until the background fills or ten seconds pass. In the finally block it restores the
 * directory, empties the bridge's static friend map by reflection and refreshes the friends
 * repository. Those last steps must stay in that order, so that later tests read the real
 * configuration again.
 */
package org.melmevik.polyplus.client.lobby

import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GalaSocialBridge

/** An online friend outside the party walks in the lobby's background under the name their profile gives. */
class LobbyFriendsTest {
    @Test
    fun `an online friend is cast in the lobby under their profile's name, an offline one is not`() {
        SignedInBackend("Alex", "Bea", "Cy").use { services ->
            val loader = FabricLoader.getInstance()
            val gameDir = loader.gameDir
            val dir = Files.createTempDirectory("lobby-friends")
            // The first account is skipped; only Bea's and Cy's profile ids go into the file.
            val (_, bea, cy) = services.accounts
            Files.createDirectories(dir.resolve("config"))
            // Bea has no "online" key while Cy has "online": "false"; the expected cast shows that
            // a missing key counts as online.
            Files.writeString(
                dir.resolve("config/gala_social.json"),
                """{"friends": [{"player": "${bea.getProfileId()}"}, {"player": "${cy.getProfileId()}", "online": "false"}]}""",
            )
            // The directory is swapped only after the file is written, so the refresh below reads
            // this file.
            loader.setGameDir(dir)
            try {
                LobbyFriends.refresh()
                // The cast fills in after refresh returns, so it is polled every 50 ms for up to
                // 10 s; if the deadline passes, the assertion below fails on an empty background.
                val deadline = System.currentTimeMillis() + 10_000
                var cast = LobbyFriends.cast()
                while (cast.background.isEmpty() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(50)
                    cast = LobbyFriends.cast()
                }
                assertEquals(listOf(LobbyFriend(bea.getProfileId()!!, "Bea")), cast.background)
                // No party is formed in this test, so the party side of the cast must stay empty.
                assertEquals(emptyList<LobbyFriend>(), cast.party)
            } finally {
                loader.setGameDir(gameDir)
                // The bridge keeps every friend it has read; these two are only this test's.
                @Suppress("UNCHECKED_CAST")
                (GalaSocialBridge::class.java.getDeclaredField("knownFriends").apply { isAccessible = true }.get(null) as MutableMap<String, *>).clear()
                // Runs after both the directory and the bridge map are reset, so the repository is
                // rebuilt without this test's two friends.
                FriendsRepository.refreshAll()
            }
        }
    }
}
