/*
 * Tests JvmAdvisor in two ways. showWhenReady, given a 1024 MB heap on a 16384 MB machine, must
 * replace the open menu with RamGuideScreen, and dismiss must return to that same menu instance.
 * advise must return advice only for a heap below 2048 MB that the machine has room to raise.
 */
package org.melmevik.polyplus.client.features

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.RamGuideScreen

/** A heap too small for the client, on a machine with memory to spare, opens the RAM guide over the first menu. */
class RamGuideTest {
    @Test
    fun `a small heap opens the RAM guide once a menu is up, and its OK goes back to that menu`() {
        // A client started by an earlier test in this JVM is reused, not started again.
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        try {
            minecraft.setScreen(TitleScreen())
            val menu = minecraft.screen
            assertTrue(JvmAdvisor.showWhenReady(1024, 16_384))
            assertTrue(minecraft.screen is RamGuideScreen, "screen: ${minecraft.screen}")
            (minecraft.screen as RamGuideScreen).dismiss()
            assertSame(menu, minecraft.screen)
        } finally {
            minecraft.setScreen(TitleScreen())
        }
    }

    @Test
    fun `the guide advises only a heap below 2 GB that the machine can raise`() {
        assertNull(JvmAdvisor.advise(2048, 16_384))
        assertEquals(JvmAdvisor.Advice(1024, 4096), JvmAdvisor.advise(1024, 16_384))
        // Half of 6000 MB, in whole 512 MB steps.
        assertEquals(JvmAdvisor.Advice(1024, 2560), JvmAdvisor.advise(1024, 6000))
        // Half of 2048 MB is 1024 MB, which is no more than the heap already given, so nothing is
        // advised.
        assertNull(JvmAdvisor.advise(1024, 2048))
        // With the machine's memory unknown, no advice is given.
        assertNull(JvmAdvisor.advise(1024, null))
    }
}
