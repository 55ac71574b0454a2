/*
 * Starts the client once for the whole class through KnotClient.start, wrapped in
 * keepingModsUnread, and then checks what start-up left behind. It checks that the client
 * initialised, the mod is loaded, the keybinds carry their default keys, the first screen is the
 * replacement menu and a task handed to execute runs once the game ticks. It also checks
 * PolyPlusEntrypoint.remap's fallback to the vanilla key, and checks that the plugin named in
 * polyplus.mixins.json decides on compat mixins from the installed mods' versions.
 */
package org.melmevik.polyplus

import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.lwjgl.input.Keyboard
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.screens.keepingModsUnread
import org.melmevik.polyplus.compat.uninstall
import org.melmevik.polyplus.mixin.PolyPlusMixinPlugin

class StartTest {
    companion object {
        lateinit var minecraft: Minecraft

        @JvmStatic
        @BeforeAll
        fun launch() {
            // The start opens the lobby, which reads the mods' flags: later tests add mods first.
            minecraft = keepingModsUnread { KnotClient.start() }
        }
    }

    @Test
    fun `the launcher runs both entrypoints and opens the first screen, the replacement menu through MixinGui`() {
        assertTrue(PolyPlusClient.initialized)
        assertTrue(FabricLoader.getInstance().isModLoaded("polyplus"))
        // The keybinds exist only because REGISTER_KEYBINDS fired after the client entrypoint.
        assertEquals(Keyboard.KEY_F1, PolyPlusEntrypoint.hideScreen.getKeyCode())
        assertEquals(Keyboard.KEY_F4, PolyPlusEntrypoint.clearShaders.getKeyCode())
        assertTrue(MainMenuReplacement.alreadyOpen(), "first screen: ${minecraft.screen}")
        var ran = false
        // The check comes after a tick, so a task that execute queued has had its chance to run
        // before ran is read.
        minecraft.execute { ran = true }
        minecraft.tick()
        assertTrue(ran)
    }

    @Test
    fun `an unbound or out-of-range key falls back to the vanilla key`() {
        // KEY_NONE leaves the binding unbound, the first case that must fall back to the F3 passed
        // in.
        val binding = KeyMapping("Remap test", Keyboard.KEY_NONE, "PolyPlus")
        assertEquals(Keyboard.KEY_F3, PolyPlusEntrypoint.remap(binding, Keyboard.KEY_F3))
        // KEYBOARD_SIZE is one past the highest key code, the out-of-range case, which falls back
        // to F3 as well.
        binding.setKey(Keyboard.KEYBOARD_SIZE)
        assertEquals(Keyboard.KEY_F3, PolyPlusEntrypoint.remap(binding, Keyboard.KEY_F3))
        // A bound, in-range key wins over the vanilla default.
        binding.setKey(Keyboard.KEY_F1)
        assertEquals(Keyboard.KEY_F1, PolyPlusEntrypoint.remap(binding, Keyboard.KEY_F3))
    }

    @Test
    fun `the mixin config names the plugin, which gates compat mixins on tested versions`() {
        // The config is read from the classpath as JSON; its plugin field names the class, which
        // is then built with its no-argument constructor.
        val config = javaClass.classLoader.getResourceAsStream("polyplus.mixins.json")!!
            .reader().use { JsonParser.parseReader(it).asJsonObject }
        val plugin = Class.forName(config["plugin"].asString).getDeclaredConstructor().newInstance() as PolyPlusMixinPlugin
        val loader = FabricLoader.getInstance()
        // These mods are registered at fixed versions so the plugin's version checks have
        // something to compare; uninstall removes them at the end.
        loader.addMod(ModContainer(ModMetadata("sodium", "Sodium", "0.91.0")))
        loader.addMod(ModContainer(ModMetadata("iris", "Iris", "1.11.2")))
        val compat = "org.melmevik.polyplus.mixin.compat."
        // "0.91.0" is not in the 0.9 family: the trailing dot keeps the prefix from matching.
        assertFalse(plugin.shouldApplyMixin("x", compat + "sodium.MixinSodiumWorldRendererLobby"))
        // Iris 1.11.2 passes the plugin's check, so its compat mixin applies.
        assertTrue(plugin.shouldApplyMixin("x", compat + "iris.MixinIrisPipelineManager"))
        // The argentum mixin applies even though neither mod added here is argentum.
        assertTrue(plugin.shouldApplyMixin("x", compat + "argentum.MixinCeleritasShaderLoaderLobby"))
        uninstall("sodium", "iris")
    }
}
