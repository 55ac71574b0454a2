/*
 * Runs the client's `/dev` subcommands through the active Brigadier dispatcher with a source that
 * collects feedback, so each call returns the chat lines it produced. Both tests point
 * FabricLoader's game directory at a fresh temp folder, which leaves DevBundles.folder empty at
 * the start, and restore the directory in finally. The first test clears the level to reach the
 * no-world reply. The second loads a ClientLevel and a LocalPlayer, loads an emote bundle zip,
 * waits for the load reply, then plays the bundle and checks the player's emote controller.
 */
package org.melmevik.polyplus.client

import com.mojang.authlib.GameProfile
import java.nio.file.Files
import java.util.UUID
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.cosmetics.DevBundles
import org.melmevik.polyplus.client.gui.screens.tickUntil

/** The client's `/dev` command lists the dev-bundle folder, and refuses what needs a loaded bundle or a world. */
class DevBundleCommandsTest {
    /**
     * Shared by both tests; each dev call clears it first, so its result holds only that command's
     * replies.
     */
    private val replies = mutableListOf<String>()
    private val source = object : FabricClientCommandSource {
        override fun sendFeedback(message: Component) {
            replies += message.string
        }
    }

    /**
     * Prefixes "dev " and returns a copy, so later replies don't change a list already returned.
     */
    private fun dev(command: String): List<String> {
        replies.clear()
        ClientCommandManager.getActiveDispatcher().execute("dev $command", source)
        return replies.toList()
    }

    @Test
    fun `dev bundles lists the folder's bundles, and play, crowd and clear answer in chat`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        val level = minecraft.level
        // DevBundles.folder follows the game directory, so the listing starts empty in the temp
        // folder.
        loader.setGameDir(Files.createTempDirectory("dev-bundles"))
        minecraft.level = null
        try {
            assertEquals(listOf("No bundles in ${DevBundles.folder}. Put bundle folders or zips there."), dev("bundles"))
            Files.createDirectories(DevBundles.folder.resolve("halo"))
            // An empty zip still counts, since listing reads only the names.
            Files.write(DevBundles.folder.resolve("wave.zip"), ByteArray(0))
            // A folder and a zip are both listed, the zip without its .zip extension.
            assertEquals(listOf("Bundles in ${DevBundles.folder}:", "  halo", "  wave"), dev("bundles"))
            assertEquals(listOf("Load an emote bundle called wave first."), dev("play wave"))
            // With the level set to null, crowd is refused before its count is used.
            assertEquals(listOf("Join a world first."), dev("crowd 3"))
            // Nothing has been loaded, so clear removes 0.
            assertEquals(listOf("Removed 0 dev bundles."), dev("clear"))
        } finally {
            minecraft.level = level
            loader.setGameDir(gameDir)
        }
    }

    @Test
    fun `a loaded emote bundle plays on the player at once`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        loader.setGameDir(Files.createTempDirectory("dev-emotes"))
        minecraft.loadLevel(ClientLevel(), "test")
        val player = LocalPlayer(minecraft.level!!, GameProfile(UUID.randomUUID(), "Steve"))
        minecraft.player = player
        try {
            Files.createDirectories(DevBundles.folder)
            // bundle, from CosmeticCatalogTest, builds the zip bytes from the given entries; this
            // one holds only a manifest of kind emote.
            Files.write(DevBundles.folder.resolve("wave.zip"), bundle("manifest.json" to """{"kind":"emote"}"""))
            dev("load wave")
            // The load reply arrives after the command returns, so ticks run until it appears in
            // replies, which no dev call clears in the meantime.
            assertTrue(tickUntil { replies.any { it.startsWith("Loaded wave as") } }, "the bundle loads")
            assertEquals(listOf("Playing wave on this client only."), dev("play wave"))
            assertTrue(player.`polyplus$emoteController`().isActive)
        } finally {
            // Teardown order: stop the emote without notifying a server, unload dev bundles, then
            // drop the player and the level before restoring the game directory.
            player.`polyplus$emoteController`().stop(notifyServer = false)
            dev("clear")
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            loader.setGameDir(gameDir)
        }
    }
}
