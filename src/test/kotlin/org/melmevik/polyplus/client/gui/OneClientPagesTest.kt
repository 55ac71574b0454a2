package org.melmevik.polyplus.client.gui

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.polyplus.client.PolyPlusClient

/** ST4: the client's start adds PolyPlus's pages to OneConfig; the OneClient section can be hidden from the sidebar. */
class OneClientPagesTest {
    @Test
    fun `the Wardrobe page and the OneClient group's seven pages are in OneConfig, and the section hides live`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        assertNotNull(OneConfigPages.byId("polyplus:wardrobe"))
        val oneClient = OneConfigPages.all().filter { it.id.startsWith("polyplus:oneclient/") }
        assertEquals(
            listOf("general", "cosmetics", "lobby", "mainmenu", "party", "pause", "screens"),
            oneClient.map { it.id.removePrefix("polyplus:oneclient/") },
        )
        try {
            PolyPlusOneConfigIntegration.showSection(false)
            assertTrue(oneClient.none { it.showInSidebar })
        } finally {
            PolyPlusOneConfigIntegration.showSection(true)
        }
        assertTrue(oneClient.all { it.showInSidebar })
    }
}
