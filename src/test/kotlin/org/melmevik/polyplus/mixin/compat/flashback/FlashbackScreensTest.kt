package org.melmevik.polyplus.mixin.compat.flashback

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.mixin.handler

/** X4: Flashback's screens (its replay browser after a recording) may open over PolyPlus's menu. */
class FlashbackScreensTest {
    @Test
    fun `Flashback may replace the PolyPlus menu, and other screens only where Flashback itself says so`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        val mixin = MixinFlashbackScreens()
        assertEquals(true, mixin.handler("polyplus\$openOverMainMenu", false, PolyPlusMainMenuScreen()))
        assertEquals(false, mixin.handler("polyplus\$openOverMainMenu", false, TitleScreen()))
        assertEquals(true, mixin.handler("polyplus\$openOverMainMenu", true, TitleScreen()))
    }
}
