/*
 * Checks PolyPlus's OneConfig integration once the client has started. It covers the Wardrobe page
 * and the OneClient pages registered in a fixed order, and showSection changing their sidebar flag
 * in place. It then drives a drop-down and a slider through the drawn helper, and each result is
 * checked in the JSON file ConfigManager writes. Each test restores the value it changed and saves
 * it again, so later tests and runs see the old value.
 */
package org.melmevik.polyplus.client.gui

import com.google.gson.JsonParser
import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/**
 * The client's start adds PolyPlus's pages to OneConfig; the OneClient section can be hidden from the sidebar;
 * a page's drop-down option shows its declared label and steps to the next value, saved; a slider option sets its value
 * in its range and step, in its own type, saved.
 */
class OneClientPagesTest {
    @Test
    fun `the Wardrobe page and the OneClient group's seven pages are in OneConfig, and the section hides live`() {
        // The client is started at most once per JVM.
        if (!PolyPlusClient.initialized) KnotClient.start()
        assertNotNull(OneConfigPages.byId("polyplus:wardrobe"))
        val oneClient = OneConfigPages.all().filter { it.id.startsWith("polyplus:oneclient/") }
        // The ids are compared as an ordered list, so registration order is part of the check.
        assertEquals(
            listOf("general", "cosmetics", "lobby", "mainmenu", "party", "pause", "screens"),
            oneClient.map { it.id.removePrefix("polyplus:oneclient/") },
        )
        try {
            PolyPlusOneConfigIntegration.showSection(false)
            // The flag must change on the page objects already fetched above, not only on newly
            // looked-up ones.
            assertTrue(oneClient.none { it.showInSidebar })
        } finally {
            // Restored in finally, so a failed assertion doesn't leave the section hidden for
            // later tests.
            PolyPlusOneConfigIntegration.showSection(true)
        }
        assertTrue(oneClient.all { it.showInSidebar })
    }

    @Test
    fun `the Pause screen page names the style by its label, and a click steps it to the next, saved`() {
        val minecraft = client()
        val style = PolyPlusPauseConfig.pauseScreenStyle
        try {
            // STEP_BACK_FLAT is shown by its label "Full". Clicking steps it to STEP_BACK, shown
            // as "Spotlight", and the enum name itself must not appear.
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.STEP_BACK_FLAT
            OneConfigUI.open("polyplus:oneclient/pause")
            val screen = minecraft.screen!!
            drawn({ screen.HostContent() }) {
                click("Full")
                assertTrue(shows("Spotlight") && !shows("STEP_BACK"))
            }
            val saved = ConfigManager.active().folder.resolve("polyplus-pause.json").toFile().readText()
            // The file stores the enum's name, not its label.
            assertEquals("STEP_BACK", JsonParser.parseString(saved).asJsonObject["pauseScreenStyle"].asString)
        } finally {
            PolyPlusPauseConfig.pauseScreenStyle = style
            // Saving after the restore puts the file on disk back to the old value too.
            PolyPlusPauseConfig.save()
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `the Cosmetics page's Full Detail Distance is a 0 to 64 slider, and a click at its quarter sets 16 as its Double, saved`() {
        val minecraft = client()
        val distance = PolyPlusCosmeticsConfig.cosmeticDetailDistance
        try {
            // A starting value of 32.0 gives a "32.0" label to measure the slider from.
            PolyPlusCosmeticsConfig.cosmeticDetailDistance = 32.0
            OneConfigUI.open("polyplus:oneclient/cosmetics")
            val screen = minecraft.screen!!
            drawn({ screen.HostContent() }) {
                // The 160 wide slider ends 8 before its value.
                val shown = textBounds("32.0").single()
                // The slider's left edge is at left - 8 - 160, so a quarter of its width in is
                // left - 8 - 120. On a 0 to 64 range that point is 16.0.
                tap(shown.left - 8 - 120, shown.center.y)
                assertTrue(shows("16.0"))
            }
            // Reading 16.0 back as a Double shows the slider wrote the field's own type.
            assertEquals(16.0, PolyPlusCosmeticsConfig.cosmeticDetailDistance)
            val saved = ConfigManager.active().folder.resolve(PolyPlusCosmeticsConfig.id).toFile().readText()
            assertEquals(16.0, JsonParser.parseString(saved).asJsonObject["cosmeticDetailDistance"].asDouble)
        } finally {
            PolyPlusCosmeticsConfig.cosmeticDetailDistance = distance
            PolyPlusCosmeticsConfig.save()
            minecraft.setScreen(null)
        }
    }
}
