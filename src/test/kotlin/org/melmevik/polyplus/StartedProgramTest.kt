/*
 * Drives the started client through its window, its worlds and its screens, the way a player
 * would. Key events are built as AWT KeyEvents and passed to KnotClient.WindowKeys. Worlds are
 * either launched or written to disk as a folder holding an empty level.dat. Compose content is
 * drawn through drawn or an ImageComposeScene. Every test that opens a world unloads it with
 * loadLevel(null, "test") and clears the screen in finally. Config values, key bindings and files
 * that a test changes are put back there too, so later tests start from the same client state.
 * framesUntil steps the game until a condition holds, with a deadline so that a stuck state fails
 * instead of hanging.
 */
package org.melmevik.polyplus

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import java.awt.event.KeyEvent
import java.nio.file.Files
import javax.swing.JPanel
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundChatPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteWheels
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.gui.playButtonClickSound
import org.melmevik.polyplus.client.gui.pausescreen.PauseWorldAccess
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.gui.screens.settings.KeyBindsPlatform
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.client.gui.screens.click
import org.melmevik.polyplus.client.gui.screens.settings.KeyBindsKeymap
import org.melmevik.polyplus.client.gui.screens.settings.KeyBindsState
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.settings.InputSettingsPlatform
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPlatform
import org.melmevik.polyplus.client.gui.screens.settings.SettingsScreen
import org.melmevik.polyplus.client.gui.screens.settings.SettingSection

/** The started program as the stand-in host runs it: the window's keys, the game's language, sound, a world, settings, the lobby's frames. */
class StartedProgramTest {
    /** A key of the window, as AWT reports it to the window's key path whatever has focus; true when the game took it. */
    private fun key(id: Int, code: Int, char: Char = KeyEvent.CHAR_UNDEFINED, location: Int = KeyEvent.KEY_LOCATION_STANDARD) = KnotClient.WindowKeys(client()).dispatchKeyEvent(
        KeyEvent(JPanel(), id, System.currentTimeMillis(), 0, code, char, if (id == KeyEvent.KEY_TYPED) KeyEvent.KEY_LOCATION_UNKNOWN else location),
    )

    @Test
    fun `Right Shift from the window opens OneConfig over the PolyPlus main menu`() {
        val minecraft = client()
        val menu = PolyPlusMainMenuScreen()
        minecraft.setScreen(menu)
        try {
            // The location must be KEY_LOCATION_RIGHT, since only the right-hand Shift is meant to
            // open OneConfig.
            key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, location = KeyEvent.KEY_LOCATION_RIGHT)
            key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, location = KeyEvent.KEY_LOCATION_RIGHT)
            // The screen change is waited for over ticks, as it need not happen while the key
            // event is handled.
            assertTrue(tickUntil { minecraft.screen is OneConfigUIScreen }, "showing: ${minecraft.screen}")
            (minecraft.screen as OneConfigUIScreen).dismiss()
            // Dismissing returns the exact menu instance that was underneath, not a new one.
            assertSame(menu, minecraft.screen)
        } finally {
            // Clears the screen even when an assertion failed, so the next test starts with no
            // screen.
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `the key-bind editor's keyboard map shows the keys, and the key picked on it filters the binds`() {
        client()
        val state = KeyBindsState()
        // Clicking the drawn Space key stores its translation key, not its label, as the selected
        // key.
        drawn({ KeyBindsKeymap(state, 0) }) { click("Space") }
        assertEquals("key.keyboard.space", state.selectedKey)
    }

    @Test
    fun `the game's world list plays the world picked in it`() {
        val minecraft = client()
        val folder = minecraft.levelSource.getBaseDir().resolve("orchard")
        // A folder with an empty level.dat is enough for the world list to show an entry named
        // after the folder.
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("level.dat"), "")
        val list = SelectWorldScreen(TitleScreen())
        try {
            list.init(minecraft, 320, 240)
            // The entry's label is the folder name and the game mode joined by a middle dot.
            click(list, "orchard · Survival Mode")
            click(list, "Play Selected World")
            // Loading the world spans several frames, so they are run until a level exists and the
            // loading screen has closed.
            assertTrue(framesUntil { minecraft.level != null && minecraft.screen == null }, "showing: ${minecraft.screen}")
            assertEquals("orchard", minecraft.singleplayerServer?.folder)
        } finally {
            // Unloads the world even on failure, so the next test does not start inside it.
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
            folder.toFile().deleteRecursively()
        }
    }

    @Test
    fun `in a world the player's Escape from the window pauses the game and the next one goes back to it`() {
        val minecraft = client()
        minecraft.launchIntegratedServer("island", "Island", null)
        try {
            // The world shows no screen (the game's loading screen closes into the world).
            minecraft.setScreen(null)
            assertNotNull(minecraft.player)
            assertNull(minecraft.screen)
            // The press counts as taken by the game, while its release does not.
            assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE))
            assertFalse(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_ESCAPE))
            assertTrue(minecraft.isPaused(), "showing: ${minecraft.screen}")
            // A second press on the pause screen closes it, and the game is no longer paused when
            // checked right away.
            key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE)
            assertFalse(minecraft.isPaused(), "showing: ${minecraft.screen}")
        } finally {
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }

    /** In the started program: T opens the chat; its line goes out with emoji as shortcodes, and the server's chat line shows them as emoji; a `/` line runs a client command. */
    @Test
    fun `in a world T opens the chat, whose line goes out with its emoji as shortcodes and comes back as emoji, and whose client command runs there`() {
        val minecraft = client()
        minecraft.launchIntegratedServer("harbour", "Harbour", null)
        try {
            minecraft.setScreen(null)
            // The T press itself is not reported as taken; the chat screen opens on a later tick.
            assertFalse(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_T))
            assertTrue(tickUntil { minecraft.screen is ChatScreen }, "showing: ${minecraft.screen}")
            (minecraft.screen as ChatScreen).input.setValue("gg \uD83D\uDD25")
            // Enter is taken and closes the chat at once.
            assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER))
            assertNull(minecraft.screen)
            // The last outgoing packet carries the emoji as its shortcode.
            assertEquals("gg :fire:", (minecraft.getConnection()!!.sentPackets.last() as ServerboundChatPacket).message())
            val echo = "<${minecraft.gameProfile.name}> gg \uD83D\uDD25"
            // The server's echo arrives later as the newest chat line, the player's name in angle
            // brackets, with the emoji shown again.
            assertTrue(tickUntil { minecraft.gui.getChat().lines.firstOrNull()?.text == echo }, "chat: ${minecraft.gui.getChat().lines.map { it.text }}")
            // A client command's line runs on the client's dispatcher, not sent, its reply or refusal in the chat.
            for (line in listOf("/particle 255 128 0", "/particle 300 128 0")) {
                // The first line sets the colour to 255, 128, 0; the second is refused because 300
                // is above 255.
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_T)
                assertTrue(tickUntil { minecraft.screen is ChatScreen }, "showing: ${minecraft.screen}")
                (minecraft.screen as ChatScreen).input.setValue(line)
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER)
            }
            // 255, 128, 0 at full alpha packs to 0xFFFF8000: alpha FF, red FF, green 80, blue 00.
            assertEquals(0xFFFF8000.toInt(), CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid()))
            val chat = minecraft.gui.getChat().lines.map { it.text }
            // The newest chat line is the refusal of the second command.
            assertEquals("Integer must not be more than 255, found 300", chat.first())
            // Among the lines newer than the echo is the first command's reply, which starts with
            // Particle color.
            assertTrue(chat.takeWhile { it != echo }.any { it.startsWith("Particle color") }, "chat: $chat")
            // The last sent packet is still the gg line, so neither command line went to the
            // server.
            assertEquals("gg :fire:", (minecraft.getConnection()!!.sentPackets.last() as ServerboundChatPacket).message())
        } finally {
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `a world played, then paused, is saved, so the world list has it`() {
        val minecraft = client()
        // The folder is resolved before the launch so that finally can delete it whatever happens.
        val folder = minecraft.levelSource.getBaseDir().resolve("paused meadow")
        minecraft.launchIntegratedServer("paused meadow", "Paused Meadow", null)
        // The server is held here so finally can halt it even after the game has dropped its
        // reference.
        val server = minecraft.singleplayerServer!!
        try {
            minecraft.setScreen(null)
            key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE)
            assertTrue(minecraft.isPaused(), "showing: ${minecraft.screen}")
            // Saving finishes on other threads, so the world list is polled until it finds the
            // folder.
            waitFor { minecraft.levelSource.findLevelCandidates().any { it.directoryName() == "paused meadow" } }
        } finally {
            // halt(true) waits for the server to stop before the world is unloaded and its folder
            // deleted.
            server.halt(true)
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
            folder.toFile().deleteRecursively()
        }
    }

    @Test
    fun `a key pressed in the window is bound by the key-bind editor, which names keys in words and holds its character back from a text field`() {
        val minecraft = client()
        minecraft.setScreen(TitleScreen())
        assertNotNull(minecraft.screen)
        // The first of the game's key mappings is rebound here and set back to its default key in
        // finally.
        val mapping = minecraft.options.keyMappings.first()
        // The editor names the mod's keys (F1, bound by its LWJGL 2 code) and their category in words.
        val hide = KeyBindsPlatform.rows().single { it.name == "Hide Screen" }
        assertEquals("F1" to "PolyPlus", hide.key to hide.category)
        // Capture is started for that mapping's name and stopped in finally.
        KeyBindsPlatform.start(mapping.name)
        try {
            // Fabric's allowKeyPress on the open screen, asked by the keyboard handler, hands the press to the capture.
            assertTrue(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B))
            // The typed character is taken as well, so it does not reach a text field while a key
            // is being captured.
            assertTrue(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'b'))
            assertTrue(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_B))
            // The mapping now reads B.
            assertEquals("B", mapping.translatedKeyMessage.string)
        } finally {
            KeyBindsPlatform.stop()
            mapping.setKey(mapping.defaultKey)
            minecraft.setScreen(null)
        }
        // With nothing captured, typed text goes on to the focused field.
        assertFalse(key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'b'))
    }

    @Test
    fun `screens read the English texts of the mod's and the game's language files`() {
        client()
        // One text comes from the mod's language file, the next from the game's, and the last
        // through PauseWorldAccess.
        assertEquals("Friend requests", Component.translatable("gamesocial.requests.incoming").string)
        assertEquals("Keep inventory after death", Component.translatable("gamerule.minecraft.keep_inventory").string)
        assertEquals("Host World", PauseWorldAccess.hostLabel)
    }

    @Test
    fun `a control's click sound plays on no sound device without failing`() {
        client()
        // The test passes if the call returns without throwing.
        playButtonClickSound()
    }

    @Test
    fun `the options screen opens as the settings over its screen, whose video and controls pages list the game's options`() {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        val settings = PolyPlusScreensConfig.customSettings
        // With the vanilla main menu and custom settings on, OptionsScreen opens as
        // SettingsScreen; both values are read beforehand and restored in finally.
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
        PolyPlusScreensConfig.customSettings = true
        minecraft.setScreen(TitleScreen())
        // Kept to check that closing the settings goes back to this same screen.
        val under = minecraft.screen
        minecraft.setScreen(OptionsScreen(under, minecraft.options))
        try {
            // This settings is the opened screen; the outer settings, used in finally, holds the
            // saved config value.
            val settings = minecraft.screen
            assertTrue(settings is SettingsScreen, "opened: $settings")
            // The categories and the search field take the rail's width; a click at the empty field's right end focuses it.
            drawn({ settings!!.HostContent() }) {
                // A width over 150 shows that the category list takes the rail's width.
                assertTrue(bounds("Sound").width > 150)
                val search = bounds("Search settings")
                // Taps 4 px inside the field's right edge, at its vertical centre.
                tap(search.right - 4, search.center.y)
                assertTrue(TextInputFocus.isTyping())
            }
            // Its panel, once revealed, stands centred in the window (it once ended 36 px low).
            val ui = UiThread()
            // A 1600 by 900 scene at density 1, so the window's vertical centre is at y 450.
            val scene = ImageComposeScene(1600, 900, Density(1f), ui) { settings!!.HostContent() }
            try {
                // 21 frames 50 ms apart, given in nanoseconds, which covers one second; the UI
                // thread's queue is drained before each frame so the reveal runs through.
                for (frame in 0..20) { ui.drain(); scene.render(frame * 50_000_000L) }
                // Walks the semantics tree depth first, each node before its children.
                fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
                val close = scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() }
                    .first { "Close" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                // The Close control's parent, taken as the panel, must have its centre within 1 px
                // of 450.
                assertEquals(450f, close.parent!!.boundsInRoot.center.y, 1f)
            } finally {
                scene.close()
            }
            // Counts rows across all sections, so a page whose sections are empty fails.
            val rows = { sections: List<SettingSection> -> sections.sumOf { it.rows.size } }
            assertTrue(rows(SettingsPlatform.videoSections()) > 2)
            assertTrue(rows(InputSettingsPlatform.controlsSections()) > 0)
            (settings as SettingsScreen).onClose()
            assertSame(under, minecraft.screen)
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            PolyPlusScreensConfig.customSettings = settings
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `a paused frame behind a lobby-shell screen hands the renderer itself to the lobby scene's extraction`() {
        val minecraft = client()
        minecraft.launchIntegratedServer("island", "Island", null)
        // Assigned directly rather than through setScreen, over the running world.
        minecraft.screen = object : ShellScreen(ScreenShell.Lobby, null) {
            override val title = "Lobby page"

            @Composable
            override fun Body() {}
        }
        try {
            // A shell screen over a singleplayer world leaves the game paused.
            assertTrue(minecraft.isPaused())
            // The frame doesn't advance game time: MixinGameRendererShellScene's hook casts its renderer to the game's.
            minecraft.runTick(true)
        } finally {
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `the pause screen's leave button leaves the world through the saving screen for the title screen`() {
        val minecraft = client()
        val choice = PolyPlusMainMenuConfig.mainMenu
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
        minecraft.launchIntegratedServer("island", "Island", null)
        try {
            // Initialised at the GUI-scaled window size so that its buttons exist, then assigned
            // directly.
            val pause = PauseScreen(true).also { it.init(minecraft, minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight) }
            minecraft.screen = pause
            // Finds the one button labelled with the translated menu.returnToMenu text and presses
            // it.
            pause.children().filterIsInstance<Button>().single { it.message.string == Component.translatable("menu.returnToMenu").string }.onPress()
            // Leaving completes within the press: the level and the server are gone and the title
            // screen shows.
            assertNull(minecraft.level)
            assertNull(minecraft.singleplayerServer)
            assertTrue(minecraft.screen is TitleScreen, "showing: ${minecraft.screen}")
        } finally {
            PolyPlusMainMenuConfig.mainMenu = choice
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Test
    fun `the emote wheel key over the shown lobby opens the wheel, which the lobby screen draws over itself and one scroll notch pages`() {
        val minecraft = client()
        // Binds the emote wheel to B; it is cleared back to no key in finally.
        PolyPlusConfig.emoteWheelKeybind.set(intArrayOf(GLFW.GLFW_KEY_B), intArrayOf(), 0)
        // The lobby's tour was seen: it would hold the wheel back.
        val tourSeen = PolyPlusLobbyConfig.tourSeen
        PolyPlusLobbyConfig.tourSeen = true
        // The wheels file is read if it exists, so finally can write it back, or delete it if it
        // was absent.
        val wheelsFile = java.io.File("Gala Client/emote-wheels.json")
        val wheelsKept = wheelsFile.takeIf { it.isFile }?.readText()
        try {
            onboarded {
                val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                minecraft.setScreen(screen)
                // The wheel can open only once the lobby's frames have made it ready.
                assertTrue(framesUntil { screen.emoteWheelReady() })
                // Two added wheels make three with the existing one; index 0 is active, so one
                // notch pages to index 1.
                repeat(2) { EmoteWheels.addWheel() }
                EmoteWheels.setActive(0)
                key(KeyEvent.KEY_PRESSED, KeyEvent.VK_B)
                // The window hands a scroll to the mouse handler first; the content gets it, consumed when the handler took it.
                drawn({ Box(Modifier.onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { KnotClient.mouse(minecraft, it) }) { screen.HostContent() } }) {
                    assertTrue(shows("No emotes yet"))
                    // A single notch of +1, delivered to the drawn content.
                    scroll(800f, 450f, 1f)
                    assertEquals(1, EmoteWheels.activeIndex, "one notch down pages from wheel 1 of 3 to wheel 2")
                }
                key(KeyEvent.KEY_RELEASED, KeyEvent.VK_B)
            }
        } finally {
            // Closes any wheel still open before the added wheels are removed.
            WheelOverlay.cancel()
            // Removes the last two wheels, the ones this test added.
            repeat(2) { EmoteWheels.removeWheel(EmoteWheels.wheelCount - 1) }
            if (wheelsKept == null) wheelsFile.delete() else wheelsFile.writeText(wheelsKept)
            PolyPlusLobbyConfig.tourSeen = tourSeen
            PolyPlusConfig.emoteWheelKeybind.set(intArrayOf(), intArrayOf(), 0)
            minecraft.setScreen(null)
        }
    }

    /** Runs the window's frames (a tick, then the frame's render, 20 a second) until [done] holds, at most 20 seconds. */
    private fun framesUntil(done: () -> Boolean): Boolean {
        // The deadline is 20 seconds; done is checked once more after the loop, so a success in
        // the last step still counts.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // runTick(true) runs a tick followed by that frame's render.
            client().runTick(true)
            // Sleeps one tick's length, which gives the 20 frames a second.
            Thread.sleep(KnotClient.TICK_MILLIS)
        }
        return done()
    }

    @Test
    fun `Play from the lobby leaves through its scene, frame by frame, into the picked world`() {
        val minecraft = client()
        val folder = minecraft.levelSource.getBaseDir().resolve("meadow")
        // An empty level.dat in the folder makes the lobby's saved worlds list meadow.
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("level.dat"), "")
        try {
            onboarded {
                val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                minecraft.setScreen(screen)
                // The lobby's frames start its scene, which then shows behind it.
                assertTrue(framesUntil { LobbyScene.showing() && screen.lobby.worlds.saved.any { it.id == "meadow" } })
                // The world is picked by its folder id, then play starts the scene's exit.
                screen.lobby.selectWorld("meadow")
                screen.lobby.play()
                // The scene's camera pushes in over its frames, then the world loads and its loading screen closes into it.
                assertTrue(framesUntil { minecraft.level != null && minecraft.screen == null }, "showing: ${minecraft.screen}")
                assertEquals("meadow", minecraft.singleplayerServer?.folder)
                // The scene is no longer showing once the world is on screen.
                assertFalse(LobbyScene.showing())
            }
        } finally {
            // Unloads the world and deletes its folder even if the lobby never left.
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
            folder.toFile().deleteRecursively()
        }
    }
}
