package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import org.melmevik.polyplus.client.gui.ClientWatermark
import org.melmevik.polyplus.mixin.client.MixinInventoryMenuScreen
import org.melmevik.polyplus.mixin.client.MixinWatermarkMouse
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** The watermark drawn over each screen is dragged with the left button, also on inventory screens. */
class ClientWatermarkTest {
    @Test
    fun `a left press on the watermark drags it until the release, and the screen's frame draws it where it is`() {
        val minecraft = KnotClient.start()
        val mouse = minecraft.mouseHandler
        val mouseMixin = MixinWatermarkMouse()
        val inventory = object : MixinInventoryMenuScreen() {}
        fun button(button: Int, action: Int) = CallbackInfo("method_1601", true)
            .also { mouseMixin.handler("polyplus\$dragWatermark", 0L, button, action, 0, it) }.isCancelled
        fun inventoryRelease() = CallbackInfo("m_47537840", true)
            .also { inventory.handler("polyplus\$releaseWatermark", 0, 0, 0, it) }.isCancelled

        val startX = ClientWatermark.x
        mouse.onMove(0, startX + 2.0, ClientWatermark.y + 2.0)
        assertFalse(button(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS))
        assertTrue(button(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS))
        mouse.onMove(0, startX + 102.0, ClientWatermark.y + 52.0)
        // The screen's frame ends with the watermark (MixinScreenWatermark, at the tail of its draw), through its graphics.
        val frame = GuiGraphicsExtractor(minecraft.window.guiScaledWidth, minecraft.window.guiScaledHeight)
        ClientWatermark.render(frame, minecraft.screen!!)
        assertEquals(startX + 100f, frame.texts.single { it.text == ClientWatermark.TEXT }.x)
        assertTrue(inventoryRelease())
        // Dropped: the mouse moves on alone, and a press beside the watermark is the game's.
        mouse.onMove(0, 5.0, 5.0)
        assertFalse(button(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE))
        assertFalse(button(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS))
        assertEquals(startX + 100, ClientWatermark.x)
    }
}
