/*
 * Drives the ping mixins' handlers in a live client world. inWorld starts or reuses the client,
 * clears any screen, loads a level, places a player facing +z and renders a frame. After the body
 * it releases the ping key, cancels any wheel and unloads the level. The tests cover a HUD marker
 * for a ping ahead, a wheel whose life follows its key and is checked once per HUD frame, and the
 * key, drag, scroll, escape and click path through the mouse and keyboard handlers.
 */
package org.melmevik.polyplus.mixin.client.ping

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.WheelSession
import org.melmevik.polyplus.client.ping.PartyPings
import org.melmevik.polyplus.client.ping.PingInput
import org.melmevik.polyplus.client.ping.PingKind
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** The ping mixins' handlers, called as the merged Gui, mouse and keyboard handlers would. */
class PingMixinsTest {
    private fun inWorld(body: (Minecraft) -> Unit) {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // Both the setter and the field are cleared, so no screen is left over from an earlier
        // test.
        minecraft.setScreen(null)
        minecraft.screen = null
        minecraft.loadLevel(ClientLevel(), "test")
        minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) } // looks south, along +z
        minecraft.gameRenderer.render(1f, 0L, true)
        try {
            body(minecraft)
        } finally {
            // The ping key and the wheel are global; releasing them keeps the next test from
            // starting mid-ping.
            PingInput.onKeybindState(false)
            WheelOverlay.cancel()
            minecraft.player = null
            minecraft.loadLevel(null, "test")
        }
    }

    /**
     * Cancellable, so the tests can read whether a handler cancelled.
     */
    private fun ci() = CallbackInfo("handler", true)

    /** MixinPingHud, at the HUD's end, draws a marker for a ping in view. */
    @Test
    fun `the HUD draws a marker with its distance for a ping in front of the player`() = inWorld {
        val dimension = PartyPings.currentDimension()!!
        // The ping is 20 blocks ahead along +z and one block above the player's position, about
        // 20.02 blocks away, so its label is expected to contain 20.
        assertTrue(PartyPings.send(PingKind.GO, dimension, 0.5, 65.0, 20.5, null, null))
        Thread.sleep(200) // past the marker's 150 ms fade-in
        val graphics = GuiGraphicsExtractor(it.window.guiScaledWidth, it.window.guiScaledHeight)
        MixinPingHud().handler("polyplus\$drawPings", graphics, DeltaTracker.ONE, ci())
        assertTrue(graphics.fills.isNotEmpty(), "no marker drawn")
        assertTrue(graphics.texts.any { t -> t.text.contains("20") }, "texts: ${graphics.texts.map { t -> t.text }}")
    }

    /** The wheel is kept by the HUD's frame, and letting go of its key ends it there. */
    @Test
    fun `a wheel stays while its key is held and closes at the first HUD frame after the release`() = inWorld {
        var held = true
        // held reads the local var, so flipping it below acts as the key's release.
        assertTrue(WheelOverlay.open(WheelSession(held = { held }, onPick = {}, content = {})))
        val graphics = GuiGraphicsExtractor(it.window.guiScaledWidth, it.window.guiScaledHeight)
        MixinPingHud().handler("polyplus\$drawPings", graphics, DeltaTracker.ONE, ci())
        assertTrue(WheelOverlay.isOpen)
        held = false
        // The release only takes effect at the next HUD frame.
        MixinPingHud().handler("polyplus\$drawPings", graphics, DeltaTracker.ONE, ci())
        assertFalse(WheelOverlay.isOpen)
    }

    /**
     * Holding the ping key claims the pick key; dragging the look (the mouse handler's turn) opens the
     * kind wheel, whose scroll and clicks the handler hands it; escape closes it.
     */
    @Test
    fun `holding the ping key takes the pick, a drag opens the wheel and escape closes it`() = inWorld {
        val mouse = it.mouseHandler
        mouse.onMove(0L, 100.0, 100.0)
        // Each move is followed by method_1606, the turn; this first pair sets the start at
        // 100,100.
        mouse.method_1606(0.0)
        PingInput.onKeybindState(true)
        val pick = ci()
        MixinPingPick().handler("polyplus\$yieldToPing", pick)
        assertTrue(pick.isCancelled, "the pick key went to the game while the ping key was held")

        mouse.onMove(0L, 103.0, 100.0)
        mouse.method_1606(0.0)
        // 3 px from the start is not enough; the next move makes it 8.
        assertFalse(WheelOverlay.isOpen)
        mouse.onMove(0L, 108.0, 100.0)
        mouse.method_1606(0.0)
        assertTrue(WheelOverlay.isOpen, "a drag past 7 px opens the wheel")
        assertTrue(mouse.method_1598(0L, 0.0, 1.0), "the open wheel takes the scroll")

        val release = ci()
        MixinPingWheelKeys().handler("polyplus\$escapeWheel", 0L, GLFW.GLFW_RELEASE, KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0), release)
        assertFalse(release.isCancelled, "a key release passes on")
        val escape = ci()
        // A pressed escape is cancelled, so the game never sees it, and it closes the wheel.
        MixinPingWheelKeys().handler("polyplus\$escapeWheel", 0L, GLFW.GLFW_PRESS, KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0), escape)
        assertTrue(escape.isCancelled)
        assertFalse(WheelOverlay.isOpen)

        // Reopened with a key that is always held, so only the click can close it.
        assertTrue(WheelOverlay.open(WheelSession(held = { true }, onPick = {}, content = {})))
        // Button 1 with action 1 is a right-button press in GLFW's numbering.
        assertTrue(mouse.onPress(0L, 1, 1, 0), "a right click on the open wheel is the wheel's")
        assertFalse(WheelOverlay.isOpen)
    }
}
