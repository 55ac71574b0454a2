/*
 * Fakes an installed Emotecraft: the Fabric loader is pointed at a temporary game directory
 * holding two emote files, and a mod container is registered under that id. The emote wheel is
 * then opened, and one of its entries is played through EmotecraftCompat. The loader's game
 * directory and mod map are shared by the whole process, so finally puts both back and removes the
 * added mod through reflection.
 */
package org.melmevik.polyplus.client.emotes

import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.compat.EmotecraftCompat

/**
 * With Emotecraft installed, the emote wheel pages on into Emotecraft's emotes, and one picked plays through
 * Emotecraft. Named to run before EmotePlaybackTest: EmotecraftCompat asks once whether Emotecraft is installed.
 */
class EmoteCompatTest {
    @Test
    fun `the emote wheel lists Emotecraft's emotes by name and plays one through Emotecraft`() {
        val minecraft = client()
        val loader = FabricLoader.getInstance()
        val gameDir = loader.gameDir
        val dir = Files.createTempDirectory("emotecraft")
        Files.createDirectories(dir.resolve("emotes"))
        // One file gives its name as a plain string and the other as an object with text, so both
        // forms are read.
        Files.writeString(dir.resolve("emotes/wave.json"), """{"name":"Wave","emote":{}}""")
        Files.writeString(dir.resolve("emotes/bow.json"), """{"name":{"text":"bow"}}""")
        loader.setGameDir(dir)
        loader.addMod(ModContainer(ModMetadata("emotecraft", "Emotecraft", "2.5.0")))
        minecraft.loadLevel(ClientLevel(), "test")
        minecraft.player = LocalPlayer()
        minecraft.screen = null
        try {
            assertTrue(EmoteWheelOverlay.open())
            val emotes = EmoteWheelOverlay.emotecraftEmotes(0)
            // The expected order puts bow before Wave, which plain character-code order would
            // reverse.
            assertEquals(listOf("bow", "Wave"), emotes.map { it.name })
            // Plays Wave, the last entry of the list.
            assertTrue(EmotecraftCompat.play(emotes.last()))
        } finally {
            EmoteWheelOverlay.cancelPending()
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            loader.setGameDir(gameDir)
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("emotecraft")
        }
    }
}
