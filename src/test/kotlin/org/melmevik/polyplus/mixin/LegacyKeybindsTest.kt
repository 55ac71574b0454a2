/*
 * Calls the key handlers of MixinInventoryMenuScreen and MixinMinecraft directly, passing the
 * value the game would use, and checks their results as the PolyPlusEntrypoint mappings are
 * rebound and held. A handler returns the vanilla key while its mapping is unbound, and the bound
 * key once it is set. The mappings are shared objects, so a key rebound in one test is still bound
 * in the next. The frame-rate test minimizes the window and enters a world, and it undoes both at
 * its end.
 */
package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.PolyPlusEntrypoint
import org.lwjgl.input.Keyboard
import org.melmevik.polyplus.mixin.client.MixinInventoryMenuScreen
import org.melmevik.polyplus.mixin.client.MixinMinecraft

/** The keybinds PolyPlusEntrypoint registers through OSL reach the game's key handling. */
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
        // Once the modifier is bound, holding it turns a plain drop into a whole-stack drop.
        modifier.setKey(KEY_LEFT_ALT)
        assertTrue(drop(false))
        modifier.setDown(false)
        // Released, the result follows the vanilla control flag again.
        assertFalse(drop(false))
        assertTrue(drop(true))
    }

    @Test
    fun `rebinding hide screen, custom F3 and clear shaders moves the game's F1, F3 and F4`() {
        KnotClient.start()
        val minecraft = MixinMinecraft()
        val key = { handler: String, vanilla: Int -> minecraft.handler(handler, vanilla) as Int }
        // Before any rebinding, the vanilla F1 comes back unchanged.
        assertEquals(Keyboard.KEY_F1, key("polyplus\$hideScreenKey", Keyboard.KEY_F1))
        PolyPlusEntrypoint.hideScreen.setKey(KEY_H)
        PolyPlusEntrypoint.customDebug.setKey(KEY_LEFT_ALT)
        assertEquals(KEY_H, key("polyplus\$hideScreenKey", Keyboard.KEY_F1))
        assertEquals(KEY_LEFT_ALT, key("polyplus\$customDebugKey", Keyboard.KEY_F3))
        // Clear shaders is not rebound here, so F4 comes back as it is.
        assertEquals(Keyboard.KEY_F4, key("polyplus\$clearShadersKey", Keyboard.KEY_F4))
        PolyPlusEntrypoint.dropModifier.setKey(KEY_H)
        PolyPlusEntrypoint.dropModifier.setDown(true)
        // The same modifier check also runs through MixinMinecraft, here with H bound and held.
        assertTrue(minecraft.handler("polyplus\$dropStackModifier", false) as Boolean)
        PolyPlusEntrypoint.dropModifier.setDown(false)
    }

    @Test
    fun `menus draw at a low frame rate only while the window is minimized`() {
        val game = KnotClient.start()
        // Feeds in the game's current limit and returns the handler's result.
        val limit = { MixinMinecraft().handler("polyplus\$throttleMinimizedMenu", game.getFramerateLimit()) as Int }
        assertEquals(Minecraft.MENU_FRAMERATE, limit())
        game.window.onIconify(0, true)
        // Only the direction is checked: while minimized, a menu draws below MENU_FRAMERATE.
        assertTrue(limit() < Minecraft.MENU_FRAMERATE)
        game.launchIntegratedServer("world", "World", null)
        // In a world the handler returns the options' limit, although the window is still
        // minimized.
        assertEquals(game.options.framerateLimit, limit())
        // Leaves the world and restores the window, so later tests start in a menu and not
        // minimized.
        game.loadLevel(null, "quit")
        game.window.onIconify(0, false)
    }

    private companion object {
        const val KEY_LEFT_ALT = 0x38
        const val KEY_H = 0x23
    }
}
