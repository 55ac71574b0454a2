/*
 * Opens the game's pause screen through MixinGui with the vanilla style and its player panel
 * enabled, inside a test world. It then checks the PolyPlus panel on that screen: the added
 * buttons, the player preview turning under a drag, and the drawn playtime line and Wardrobe icon.
 * inVanillaPause does the setup, runs the body with the pause screen current, and in finally
 * restores both pause settings, the player, the level and the screen. The drag test sends mouse
 * events through the client's mouse handler and MixinMouseHandler, with ticks between them. The
 * drawing test reads the images of the last screen frame.
 */
package org.melmevik.polyplus.mixin

import androidx.compose.ui.graphics.toPixelMap
import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.AbstractButton
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.PauseMenuPanel
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewOffscreen
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.mixin.client.MixinGui
import org.melmevik.polyplus.mixin.client.MixinMouseHandler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** With the vanilla pause menu and its player panel chosen, the game's pause screen gains the PolyPlus panel beside its buttons. */
class PausePanelTest {
    /** Opens the game's pause menu in a world with the vanilla style and its player panel, as the game does. */
    private fun inVanillaPause(block: (Minecraft, Screen) -> Unit) {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val style = PolyPlusPauseConfig.pauseScreenStyle
        val panel = PolyPlusPauseConfig.vanillaPausePlayerPanel
        val level = ClientLevel()
        val player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        minecraft.loadLevel(level, "test")
        level.addEntity(player)
        minecraft.player = player
        try {
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.VANILLA
            PolyPlusPauseConfig.vanillaPausePlayerPanel = true
            val opened = mutableListOf<Screen>()
            // With the VANILLA style, MixinGui must pass a vanilla PauseScreen on rather than a
            // replacement.
            MixinGui().handler("polyplus\$replaceScreen", PauseScreen(true), Operation<Void> { opened += it[0] as Screen; null })
            val pause = opened.single()
            assertTrue(pause is PauseScreen, "opened: $pause")
            // Shown as the current screen, so the panel attaches to it as it would in the game.
            minecraft.setScreen(pause)
            block(minecraft, pause)
        } finally {
            PolyPlusPauseConfig.pauseScreenStyle = style
            PolyPlusPauseConfig.vanillaPausePlayerPanel = panel
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `the vanilla pause menu gains Customize, Wardrobe and Settings`() = inVanillaPause { _, pause ->
        val labels = pause.children().filterIsInstance<AbstractButton>().map { it.message.string.trim() }
        assertTrue(labels.containsAll(listOf("Customize", "Wardrobe", "Settings")), "buttons: $labels")
    }

    @Test
    fun `the panel's player preview renders with the frames and turns with a left-button drag`() = inVanillaPause { minecraft, pause ->
        val layout = (PauseMenuPanel.fieldValue("layouts") as Map<*, *>)[pause] as PauseMenuPanel.Layout
        val preview = (PauseMenuPanel.fieldValue("preview\$delegate") as Lazy<*>).value as PlayerPreviewOffscreen.Preview
        // Window pixels per GUI unit, since the mouse handler takes window coordinates; for
        // example, an 854-pixel window over a 427-wide screen gives 2.
        val perGui = minecraft.window.screenWidth.toDouble() / pause.width
        // Moves to a GUI x at the vertical middle of the preview, converted to window pixels.
        fun moveTo(guiX: Int) = minecraft.mouseHandler.onMove(0L, guiX * perGui, (layout.previewY + layout.previewHeight / 2) * perGui)
        // The window's left button (GLFW's 0), through the mouse handler and the listed mixin on it.
        fun left(action: Int) {
            // The same button and action (GLFW's 1 to press, 0 to release) go first to the game's
            // mouse handler and then to the mixin's tracking handler.
            minecraft.mouseHandler.onPress(0L, 0, action, 0)
            MixinMouseHandler().handler("polyplus\$trackButton", 0L, 0, action, 0, CallbackInfo("method_1601", false))
        }
        val centre = layout.previewX + layout.previewWidth / 2
        val before = preview.dragYaw
        moveTo(centre)
        left(1)
        // A tick after each move lets the preview read the mouse; the 20-unit move to the right
        // must change dragYaw.
        minecraft.runTick(false)
        moveTo(centre + 20)
        minecraft.runTick(false)
        left(0)
        assertNotEquals(before, preview.dragYaw, "the preview did not turn")
    }

    @Test
    fun `the window shows the panel's playtime line and, from its inline canvas, its button icons`() = inVanillaPause { minecraft, pause ->
        minecraft.runTick(true)
        drawn({ pause.HostContent() }) { assertTrue(shows(Regex("Playtime: .+")), "no playtime line") }
        val frame = minecraft.gameRenderer.screenFrame!!
        val wardrobe = pause.children().filterIsInstance<AbstractButton>().single { it.message.string.trim() == "Wardrobe" }
        // Integer scale from the window width to the screen's GUI width.
        val perGui = minecraft.window.width / pause.width
        // The icon sits in the button's row, left of its label, over the screen (the frame's top layer).
        val icon = frame.images.filter { it.stratum == frame.stratum }.map { it.image.toPixelMap() }.any { pixels ->
            (wardrobe.x until wardrobe.x + wardrobe.width).any { x -> pixels[x * perGui, (wardrobe.y + 10) * perGui].alpha > 0f }
        }
        assertTrue(icon, "no Wardrobe icon drawn over the screen")
    }
}
