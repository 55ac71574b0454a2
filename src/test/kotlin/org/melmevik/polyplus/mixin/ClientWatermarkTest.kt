package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.ClientWatermark
import org.melmevik.polyplus.mixin.client.MixinInventoryMenuScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** S10: the watermark is dragged with the left button, also on inventory screens. */
class ClientWatermarkTest {
    @Test
    fun `a press on the watermark drags it until the release`() {
        val mouse = KnotClient.start().mouseHandler
        val inventory = object : MixinInventoryMenuScreen() {}
        fun press(button: Int) = CallbackInfo("m_23755539", true)
            .also { inventory.handler("polyplus\$pressWatermark", 0, 0, button, it) }.isCancelled
        fun release() = CallbackInfo("m_47537840", true)
            .also { inventory.handler("polyplus\$releaseWatermark", 0, 0, 0, it) }.isCancelled

        val startX = ClientWatermark.x
        mouse.onMove(0, startX + 2.0, ClientWatermark.y + 2.0)
        assertFalse(press(1))
        assertTrue(press(0))
        mouse.onMove(0, startX + 102.0, ClientWatermark.y + 52.0)
        ClientWatermark.render()
        assertEquals(startX + 100, ClientWatermark.x)
        assertTrue(release())
        // Dropped: the mouse moves on alone, and a press beside the watermark is the screen's.
        mouse.onMove(0, 5.0, 5.0)
        assertFalse(release())
        assertFalse(press(0))
        assertEquals(startX + 100, ClientWatermark.x)
    }
}
