package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.PolyPlusEntrypoint
import org.melmevik.polyplus.mixin.client.MixinInventoryMenuScreen

/** ST6: the keybinds PolyPlusEntrypoint registers through OSL reach the game's key handling. */
class LegacyKeybindsTest {
    @Test
    fun `the drop-stack modifier drops the whole stack while its key is held`() {
        KnotClient.start()
        val modifier = PolyPlusEntrypoint.dropModifier
        val inventory = object : MixinInventoryMenuScreen() {}
        val drop = { control: Boolean -> inventory.handler("polyplus\$dropStackModifier", control) as Boolean }
        // Unbound by default: only vanilla's control key counts, even while held.
        modifier.setDown(true)
        assertFalse(drop(false))
        modifier.setKey(KEY_LEFT_ALT)
        assertTrue(drop(false))
        modifier.setDown(false)
        assertFalse(drop(false))
        assertTrue(drop(true))
    }

    private companion object {
        const val KEY_LEFT_ALT = 0x38
    }
}
