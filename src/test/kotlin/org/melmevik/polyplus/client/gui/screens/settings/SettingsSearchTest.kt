/*
 * Draws the settings body over a title screen, drives it with click, type and key, and asserts on
 * the text shown. Field 0 is the search box in each test: typing lists hits labelled by their
 * path, and clicking a hit replaces the list with that hit's page. The Escape test instead opens
 * the game's OptionsScreen with custom settings on and the vanilla main menu, so the screen that
 * opens is SettingsScreen. That test restores both config values afterwards.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import java.awt.event.KeyEvent
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** The settings search, typed over a page with tabs (Controls) or for a config keybind, lists its hits, and a hit opens its page. */
class SettingsSearchTest {
    @Test
    fun `searching over the Controls page lists the hits and a hit opens its page`() {
        client()
        drawn({ SettingsBody({ TitleScreen() }) }) {
            click("Controls")
            type(0, "sneak")
            // A hit is labelled by its path through category, tab and section.
            assertTrue(shows("Controls › Keybinds › Controls"), "no hit listed")
            click("Controls › Keybinds › Controls")
            // Both halves are needed: the page's own title shows and the hit line is gone.
            assertTrue(shows("Key binds") && !shows("Controls › Keybinds › Controls"), "the hit's page isn't open")
        }
    }

    @Test
    fun `searching for a keybind of the client's own config lists it and the hit opens its page`() {
        client()
        drawn({ SettingsBody({ TitleScreen() }) }) {
            type(0, "emote wheel")
            assertTrue(shows("Emote Wheel"), "no hit listed")
            click("Emote Wheel")
            // Seeing None is taken as the sign that the hit's page opened.
            assertTrue(shows("None"), "the hit's page isn't open")
        }
    }

    @Test
    fun `a hit is titled as its page draws the row, not by the option's key`() {
        client()
        drawn({ SettingsBody({ TitleScreen() }) }) {
            type(0, "black mojang")
            assertTrue(shows("Black Mojang loading screen"), "no hit listed")
        }
    }

    @Test
    fun `in the settings screen Escape clears a typed search first and the next Escape closes the screen`() {
        val minecraft = client()
        val menu = PolyPlusMainMenuConfig.mainMenu
        val custom = PolyPlusScreensConfig.customSettings
        PolyPlusMainMenuConfig.mainMenu = MainMenuChoice.VANILLA
        PolyPlusScreensConfig.customSettings = true
        try {
            minecraft.setScreen(TitleScreen())
            // This is the screen under settings, which the second Escape must return to.
            val under = minecraft.screen
            minecraft.setScreen(OptionsScreen(under, minecraft.options))
            // The cast fails if OptionsScreen was not replaced by the settings screen.
            val settings = minecraft.screen as SettingsScreen
            drawn({ settings.HostContent() }) {
                type(0, "cloud")
                assertTrue(shows("Video › Quality"), "no hit listed")
                key(KeyEvent.VK_ESCAPE)
                // The first Escape only clears the search, so the same settings screen stays
                // current.
                assertSame(settings, minecraft.screen)
                assertFalse(shows("Video › Quality"), "the search isn't cleared")
                key(KeyEvent.VK_ESCAPE)
            }
            // The second Escape closes settings and returns to the title screen recorded before.
            assertSame(under, minecraft.screen)
        } finally {
            PolyPlusMainMenuConfig.mainMenu = menu
            PolyPlusScreensConfig.customSettings = custom
            minecraft.setScreen(null)
        }
    }
}
