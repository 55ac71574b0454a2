/*
 * Tests the PolyPlus main menu chosen by PolyPlusMainMenuConfig.mainMenu. TitleScreen, opened
 * after a screen that is no main menu, must become PolyPlusMainMenuScreen, its Quickplay row must
 * ping a recorded recent server, its labels must be drawn light, and the panorama-backdrop flag
 * must follow the screen frame by frame. Two helpers support the tests. statusServer answers one
 * server-list status request on a local socket, and onboarded sets the first-run and terms flags
 * around a block and restores them after. Each test puts mainMenu back to LOBBY in finally.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Density
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusRecentServers
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** With the PolyPlus menu chosen, the title screen opens as it, its Quickplay rows ping the recent servers and its buttons' labels read clearly. */
class PolyPlusMainMenuTest {
    /**
     * ImageComposeScene is marked experimental in Compose, so the test opts in.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the PolyPlus menu opens for the title screen and pings a recent server of its Quickplay rows`() {
        val minecraft = KnotClient.start()
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.POLYPLUS
        try {
            onboarded {
                // Port 0 lets the system choose a free port; a backlog of 1 on the loopback
                // address is enough for the single ping.
                ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
                    val asked = statusServer(socket, """{"description":"Quick","players":{"max":20,"online":7}}""")
                    // The server is recorded under the socket's actual port, so the Quickplay row
                    // dials this listener.
                    PolyPlusRecentServers.record("Quick", "127.0.0.1:${socket.localPort}")
                    // The title screen, opened from a screen that is no main menu (the start opened the lobby).
                    minecraft.setScreen(OptionsScreen(null, minecraft.options))
                    minecraft.setScreen(TitleScreen())
                    // The cast fails the test if opening TitleScreen didn't give the PolyPlus
                    // menu.
                    val menu = minecraft.screen as PolyPlusMainMenuScreen
                    // UiThread is the scene's coroutine context, and drain runs the work queued on
                    // it. Together with each render, this lets the menu's composition start its
                    // ping.
                    val ui = UiThread()
                    val scene = ImageComposeScene(1280, 720, Density(1f), ui) { menu.HostContent() }
                    // After this 10 s wait, asked.get allows one more second and throws if no
                    // handshake ever arrived.
                    val deadline = System.currentTimeMillis() + 10_000
                    while (!asked.isDone && System.currentTimeMillis() < deadline) {
                        ui.drain()
                        scene.render(System.nanoTime()).close()
                        Thread.sleep(20)
                    }
                    ui.drain()
                    scene.close()
                    assertTrue("127.0.0.1" in asked.get(1, TimeUnit.SECONDS))
                }
            }
        } finally {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
        }
    }

    @Test
    fun `the PolyPlus menu's button labels are drawn in the buttons' light content colour`() {
        val minecraft = client()
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.POLYPLUS
        try {
            onboarded {
                minecraft.setScreen(TitleScreen())
                val menu = minecraft.screen as PolyPlusMainMenuScreen
                drawn({ menu.HostContent() }) {
                    val label = textColor("Wardrobe")
                    // A specified colour with luminance above 0.5 is a light one; an unspecified
                    // or dark colour fails with the colour shown.
                    assertTrue(label.isSpecified && label.luminance() > 0.5f, "the Wardrobe label is drawn in $label")
                }
            }
        } finally {
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `with the panorama backdrop, the PolyPlus menu's frame counts its backdrop as drawn, and the next screen's frame starts without it`() {
        val minecraft = client()
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.POLYPLUS
        PolyPlusMainMenuConfig.panoramaBackdrop = true
        try {
            onboarded {
                // The title screen, opened from a screen that is no main menu.
                minecraft.setScreen(OptionsScreen(null, minecraft.options))
                minecraft.setScreen(TitleScreen())
                minecraft.screen as PolyPlusMainMenuScreen
                // runTick(true) runs one full frame, in which the menu draws and MenuPanorama
                // records its backdrop.
                minecraft.runTick(true)
                assertTrue(MenuPanorama.backdropDrawn(), "the menu drew its panorama backdrop, but the pass says none")
                minecraft.setScreen(OptionsScreen(null, minecraft.options))
                minecraft.runTick(true)
                // The next screen's frame must report no backdrop, so the flag does not carry over
                // from the menu's frame.
                assertFalse(MenuPanorama.backdropDrawn(), "the options screen's frame kept the menu's backdrop")
            }
        } finally {
            PolyPlusMainMenuConfig.panoramaBackdrop = false
            PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.LOBBY
            minecraft.setScreen(null)
        }
    }
}

/** A server answering one status request on the loopback with [json]; completes with the handshake it got. */
internal fun statusServer(socket: ServerSocket, json: String) = CompletableFuture<String>().also { asked ->
    thread(isDaemon = true) {
        // The work runs on a daemon thread, so a test that never pings leaves no thread keeping
        // the JVM alive. accept blocks until the one connection arrives, and use closes it after
        // the reply.
        socket.accept().use { client ->
            val input = DataInputStream(client.getInputStream())
            // Reads a VarInt: 7 bits per byte, lowest group first, with the high bit set on every
            // byte but the last. For example, 0xAC 0x02 gives 0x2C or (2 shl 7) = 300.
            fun varInt(): Int { var v = 0; var s = 0; while (true) { val b = input.readUnsignedByte(); v = v or ((b and 0x7F) shl s); if (b < 0x80) return v; s += 7 } }
            // Writes a VarInt. generateSequence yields value, value ushr 7 and so on until zero,
            // and each becomes its low 7 bits, plus 0x80 when more follows: 300 gives 0xAC 0x02,
            // and 0 gives one 0x00 byte.
            fun varInt(value: Int) = generateSequence(value) { (it ushr 7).takeIf { rest -> rest != 0 } }
                .map { (it and 0x7F) or (if (it ushr 7 != 0) 0x80 else 0) }.map(Int::toByte).toList().toByteArray()
            // The handshake packet is read whole by its length prefix, and the status request
            // after it is read and discarded.
            val handshake = ByteArray(varInt()).also { input.readFully(it) }
            input.readFully(ByteArray(varInt()))
            // The future completes as soon as the handshake is in, before the reply is written.
            asked.complete(String(handshake, Charsets.ISO_8859_1))
            // The status packet: its length, id 0, the JSON's length, the JSON.
            val body = byteArrayOf(0) + varInt(json.toByteArray().size) + json.toByteArray()
            // Both lengths count the JSON's UTF-8 bytes, not its characters.
            client.getOutputStream().apply { write(varInt(body.size) + body); flush() }
        }
    }
}

/**
 * Runs [block] with the first-run onboarding answered and the terms accepted, as after a first start.
 * The replay mods are loaded first, as ReplayProvidersTest has them: Mods reads each once, and the menus read it.
 */
internal fun <T> onboarded(block: () -> T): T {
    val loader = FabricLoader.getInstance()
    // Each replay mod is added only if it is absent, so repeated calls never register one twice.
    if (!loader.isModLoaded("replaymod")) loader.addMod(ModContainer(ModMetadata("replaymod", "Replay Mod", "2.6.20")))
    if (!loader.isModLoaded("flashback")) loader.addMod(ModContainer(ModMetadata("flashback", "Flashback", "0.35.0")))
    // The five flags are captured in this order and restored by index in finally, so the two lists
    // must stay in the same order.
    val before = listOf(PolyPlusConfig.onboardingCompleted, PolyPlusConfig.onboardingModSettingsChosen, PolyPlusConfig.onboardingGuidesSeen, PolyPlusConfig.onboardingMotionBlurChosen, PolyPlusScreensConfig.onboardingAsked)
    val terms = PolyPlusConfig.acceptedTermsVersion to PolyPlusConfig.acceptedPrivacyVersion
    val options = Minecraft.getInstance().options
    val accessibility = options.onboardAccessibility
    // Turning off the vanilla onboardAccessibility option keeps the game's own first-run
    // accessibility screen out of the way.
    options.onboardAccessibility = false
    PolyPlusConfig.onboardingCompleted = true
    PolyPlusConfig.onboardingModSettingsChosen = true
    PolyPlusConfig.onboardingGuidesSeen = true
    PolyPlusConfig.onboardingMotionBlurChosen = true
    PolyPlusScreensConfig.onboardingAsked = true
    PolyPlusConfig.acceptedTermsVersion = "1"
    PolyPlusConfig.acceptedPrivacyVersion = "1"
    // try/finally restores every captured value even when block throws, and block's result is
    // returned.
    try {
        return block()
    } finally {
        PolyPlusConfig.onboardingCompleted = before[0]
        PolyPlusConfig.onboardingModSettingsChosen = before[1]
        PolyPlusConfig.onboardingGuidesSeen = before[2]
        PolyPlusConfig.onboardingMotionBlurChosen = before[3]
        PolyPlusScreensConfig.onboardingAsked = before[4]
        PolyPlusConfig.acceptedTermsVersion = terms.first
        PolyPlusConfig.acceptedPrivacyVersion = terms.second
        options.onboardAccessibility = accessibility
    }
}
