/*
 * Covers how third-party UI mods behave while the lobby is up versus over a game. Cloth Config
 * must fall back to defaults on a missing or empty file. Fabric's connection INIT event must skip
 * connections made inside LobbyCompat.quietly. Blur, PolyBlur, SpatialGUI and the media HUD must
 * stay idle over the lobby and act over a game screen. Confirm Disconnect must route between the
 * pause screen and leaving the world, and render its prompt in light pixels. Every test that
 * changes the client's level, screen or mods puts them back in finally.
 */
package org.melmevik.polyplus.compat

import dev.microcontrollers.confirmdisconnect.ConfirmDisconnectScreen
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import eu.midnightdust.blur.BlurRenderer
import java.nio.file.Files
import java.util.UUID
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.CommonListenerCookie
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.client.telemetry.WorldSessionTelemetryManager
import net.minecraft.core.RegistryAccess
import net.minecraft.network.chat.Component
import net.minecraft.server.ServerLinks
import net.minecraft.world.flag.FeatureFlags
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.evergreenhud.client.hud.media.MediaHud
import org.melmevik.polyblur.client.PolyBlurConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.tastytrash.spatialGUI.client.SpatialGUIClient

class UiModCompatTest {
    /**
     * A small config with known defaults (enabled true, size 4), so the asserts can tell defaults
     * from values read from the file.
     */
    class ModConfig {
        var enabled = true
        var size = 4
    }

    @Test
    fun `an empty Cloth Config file loads the defaults, and Fabric's join event is held only while the lobby connects quietly`() {
        client()
        val serializer = GsonConfigSerializer("polyplus-test-mod", ModConfig::class.java)
        val file = FabricLoader.getInstance().configDir.resolve("polyplus-test-mod.json")
        // Deleting the file first makes the first read the missing-file case.
        Files.deleteIfExists(file)
        assertEquals(4, serializer.deserialize().size)
        // An empty file must also give defaults (size 4) rather than fail.
        Files.writeString(file, "")
        assertEquals(4, serializer.deserialize().size)
        // A partial object overrides only what it names: size becomes 9 and enabled keeps its
        // default.
        Files.writeString(file, """{"size":9}""")
        assertEquals(9, serializer.deserialize().size)
        Files.delete(file)

        // Fabric tells INIT of each connection the game makes, but not of the lobby's quiet one.
        val client = client()
        // Collects every handler INIT reports, so the assert can compare the exact list.
        val inits = mutableListOf<ClientPacketListener>()
        ClientPlayConnectionEvents.INIT.register { handler, _ -> inits += handler }
        val cookie = CommonListenerCookie(LevelLoadTracker(), client.gameProfile, WorldSessionTelemetryManager(UUID.randomUUID()), RegistryAccess.EMPTY,
            FeatureFlags.DEFAULT_FLAGS, null, null, null, mapOf(), null, mapOf(), ServerLinks.EMPTY, mapOf(), false)
        // Built outside quietly, so INIT must report it.
        val world = ClientPacketListener(client, LobbyCompat.offlineConnection(), cookie)
        LobbyCompat.quietly { ClientPacketListener(client, LobbyCompat.offlineConnection(), cookie) }
        // A list holding only world proves the quiet connection fired no INIT.
        assertEquals(listOf(world), inits)
    }

    @Test
    fun `over the lobby Blur, PolyBlur and SpatialGUI hold off and the media HUD takes no click, over a game screen they act`() {
        val minecraft = client()
        // The screen in place before the test is kept and restored in finally.
        val before = minecraft.screen
        // Clears the screen so the lobby is what shows.
        minecraft.setScreen(null)
        LobbyScene.start()
        try {
            assertTrue(tickUntil { LobbyScene.showing() }, "the lobby shows")
            assertFalse(BlurRenderer.shouldBlur())
            assertFalse(PolyBlurConfig.isEnabled())
            assertFalse(SpatialGUIClient.shouldHookScreen(minecraft.screen!!))
            // Baseline count: a click over the lobby must leave it unchanged.
            val clicks = MediaHud.clicks
            MediaHud.click()
            assertEquals(clicks, MediaHud.clicks)

            // Loading a level makes the next screen a game screen, which is where the mods should
            // act again.
            minecraft.loadLevel(ClientLevel(), "test")
            val game = openThroughGui(object : Screen(Component.literal("Game")) {})!!
            assertTrue(BlurRenderer.shouldBlur())
            assertTrue(PolyBlurConfig.isEnabled())
            assertTrue(SpatialGUIClient.shouldHookScreen(game))
            MediaHud.click()
            // The single click over the game screen must raise the count by exactly one.
            assertEquals(clicks + 1, MediaHud.clicks)
        } finally {
            LobbyScene.stop()
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(before)
        }
    }

    @Test
    fun `Confirm Disconnect asks over the pause screen and goes back to it, and its Disconnect leaves the world`() {
        val minecraft = client()
        install("confirmdisconnect")
        minecraft.loadLevel(ClientLevel(), "test")
        try {
            // Opens the pause screen through the GUI and presses the vanilla button whose text
            // matches the translated "return to menu". The prompt that opens must name that pause
            // screen as its parent.
            fun leave(): ConfirmDisconnectScreen {
                val pause = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
                pause.vanilla.children().filterIsInstance<Button>().single { it.message.string == Component.translatable("menu.returnToMenu").string }.onPress()
                return (minecraft.screen as ConfirmDisconnectScreen).also { assertSame(pause, it.parent) }
            }
            // Going back must reopen the pause screen and keep the level loaded.
            leave().goBack()
            assertTrue(minecraft.screen is OneClientPauseScreen)
            assertNotNull(minecraft.level)
            // Only Disconnect clears the level.
            leave().disconnect()
            assertNull(minecraft.level)
        } finally {
            uninstall("confirmdisconnect")
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `Confirm Disconnect's prompt is light text, readable over the world's black`() {
        client()
        val screen = ConfirmDisconnectScreen(Component.literal("Are you sure you want to disconnect?"), PauseScreen(true))
        // Renders the prompt's Compose content off-screen at 400×200, with no game window
        // involved.
        val scene = ImageComposeScene(400, 200) { screen.HostContent() }
        val pixels = try { scene.render().toComposeImageBitmap().toPixelMap() } finally { scene.close() }
        // Counts pixels that are mostly opaque and strongly red. Light text shows up there, while
        // dark text would give almost none.
        val light = (0 until pixels.width).sumOf { x -> (0 until pixels.height).count { y -> pixels[x, y].let { it.alpha > 0.5f && it.red > 0.8f } } }
        assertTrue(light > 100, "light pixels: $light")
    }
}
