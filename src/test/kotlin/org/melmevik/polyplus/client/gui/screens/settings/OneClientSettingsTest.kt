package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.gui.screens.TitleScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** Each of OneClient's configs is a page of the settings, in the OneClient group; its options change in place. */
class OneClientSettingsTest {
    @Test
    fun `the pause screen config is a OneClient settings page whose switches, by title and found by its search, change the config`() {
        client()
        val hostButton = PolyPlusPauseConfig.replacePauseLanButton
        try {
            val node = SettingsPages.nodes(builtInEntries(), trailingEntries()).first { it.id == "oneclient:config:polyplus-pause.json" }
            assertEquals("Pause screen" to SettingsGroup.OneClient, node.entry.label to node.entry.group)
            drawn({ node.provider!!.Page(node.entry) { TitleScreen() } }) {
                // A saved value with no option of its own stays off the page; the page's search leaves the matching titles.
                assertFalse(shows("migratedFromSplitConfigs"))
                type(0, "host world")
                assertFalse(shows("Style"))
                click("Host World button")
            }
            assertEquals(!hostButton, PolyPlusPauseConfig.replacePauseLanButton)
        } finally {
            PolyPlusPauseConfig.replacePauseLanButton = hostButton
        }
    }
}
