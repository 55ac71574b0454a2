package org.melmevik.polyplus.client

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind

/** The client's start registers its controller actions; a held one reports its press and release each tick. */
class PolyPlusControllersTest {
    @Test
    fun `a controller button bound to the emote wheel is held and let go through the client's tick`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // The action the start registered, bound by the player to X (it has no default button).
        val wheel = Controllers.register("polyplus:emote_wheel", "", ControllerButton.NONE, "")
        wheel.button = ControllerButton.X
        assertTrue(PolyPlusControllers.canBindEmoteWheel())
        try {
            Controllers.held += ControllerButton.X
            minecraft.tick()
            assertTrue(EmoteWheelKeybind.isHeld)
            Controllers.held -= ControllerButton.X
            minecraft.tick()
            assertFalse(EmoteWheelKeybind.isHeld)
        } finally {
            Controllers.held.clear()
            wheel.button = ControllerButton.NONE
        }
    }
}
