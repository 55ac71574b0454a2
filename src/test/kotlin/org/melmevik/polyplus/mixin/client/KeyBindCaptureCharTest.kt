/*
 * Runs the character-blocking handler on a cancellable callback and checks that it cancels only
 * while KeyBindsPlatform is capturing a binding.
 */
package org.melmevik.polyplus.mixin.client

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.settings.KeyBindsPlatform
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** While the keybinds page captures a binding, typed characters don't reach the game. */
class KeyBindCaptureCharTest {
    /**
     * True when the handler left the callback uncancelled, meaning the character would reach the
     * game.
     */
    private fun typed(): Boolean = CallbackInfo("method_1457", true).also {
        MixinKeyBindCaptureChar().handler("polyplus\$blockCaptureChar", it)
    }.isCancelled.not()

    @Test
    fun `characters are held back only while a binding is being captured`() {
        KnotClient.start()
        try {
            assertTrue(typed())
            KeyBindsPlatform.start("key.jump")
            assertFalse(typed())
        } finally {
            // Stopping in finally ends the capture even if an assertion fails; the check after it
            // shows characters pass again.
            KeyBindsPlatform.stop()
        }
        assertTrue(typed())
    }
}
