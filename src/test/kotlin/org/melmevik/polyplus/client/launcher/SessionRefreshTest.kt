/*
 * Checks when SessionRefresh offers a prompt after an invalid session. The game folder is pointed
 * at a temporary directory and two accounts are saved there, one with a token and one offline. The
 * client's user is then switched between them: the offline user gets no prompt, the token account
 * gets exactly one, and beforeAuthenticate clears a recorded failure. The user and game folder are
 * put back in finally.
 */
package org.melmevik.polyplus.client.launcher

import java.nio.file.Files
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.User
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.launcher.LauncherAccountStore.StoredAccount

class SessionRefreshTest {
    @Test
    fun `a refresh is offered once after a refused session, and only for a Microsoft account`() {
        // Reuses a running client, or starts one through Knot when none is initialized yet.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val user = minecraft.user
        val gameDir = FabricLoader.getInstance().gameDir
        val microsoft = UUID.randomUUID()
        // A name-based UUID, so the offline id is the same on every run.
        val offline = UUID.nameUUIDFromBytes("OfflinePlayer:Sam".toByteArray())
        try {
            FabricLoader.getInstance().setGameDir(Files.createTempDirectory("session-refresh"))
            LauncherAccountStore.save(LauncherAccountStore.Accounts(
                listOf(StoredAccount(microsoft.toString(), "Alex", true, "token"), StoredAccount(offline.toString(), "Sam")), offline.toString()))

            minecraft.user = User("Sam", offline, "")
            SessionRefresh.onInvalidSession()
            assertNull(SessionRefresh.createPrompt())

            minecraft.user = User("Alex", microsoft, "token")
            SessionRefresh.onInvalidSession()
            assertNotNull(SessionRefresh.createPrompt())
            // The second call returns null: one recorded failure yields a single prompt.
            assertNull(SessionRefresh.createPrompt())

            // A new join forgets the last one's failure.
            SessionRefresh.onInvalidSession()
            SessionRefresh.beforeAuthenticate()
            assertNull(SessionRefresh.createPrompt())
        } finally {
            minecraft.user = user
            FabricLoader.getInstance().setGameDir(gameDir)
        }
    }
}
