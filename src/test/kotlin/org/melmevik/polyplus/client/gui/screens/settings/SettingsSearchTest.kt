package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** Issue 40: the settings search, typed over a page with tabs (Controls) or for a config keybind, lists its hits, and a hit opens its page. */
class SettingsSearchTest {
    @Test
    fun `searching over the Controls page lists the hits and a hit opens its page`() {
        client()
        drawn({ SettingsBody({ TitleScreen() }) }) {
            click("Controls")
            type(0, "sneak")
            assertTrue(shows("Controls › Keybinds › Controls"), "no hit listed")
            click("Controls › Keybinds › Controls")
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
}
