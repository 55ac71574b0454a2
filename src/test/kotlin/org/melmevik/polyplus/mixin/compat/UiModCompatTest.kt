package org.melmevik.polyplus.mixin.compat

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.mixin.compat.betterf3.MixinBetterF3Bossbar

/** C2: other UI mods' hooks see PolyPlus's state. */
class UiModCompatTest {
    @Test
    fun `Better F3 moves the boss bars only while the F3 overlay is open`() {
        val minecraft = runCatching { Minecraft.getInstance() }.getOrElse { KnotClient.start() }
        // The value Better F3's bossbar handler reads, as the mixin narrows it.
        val handler = MixinBetterF3Bossbar::class.java.getDeclaredMethod("polyplus\$onlyWhileF3Open", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
        val debug = minecraft.debugEntries
        if (debug.isOverlayVisible()) debug.toggleOverlay()
        assertEquals(false, handler.invoke(MixinBetterF3Bossbar(), true))
        debug.toggleOverlay()
        try {
            assertEquals(true, handler.invoke(MixinBetterF3Bossbar(), true))
            assertEquals(false, handler.invoke(MixinBetterF3Bossbar(), false))
        } finally {
            debug.toggleOverlay()
        }
    }
}
