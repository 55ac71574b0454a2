/*
 * Checks that loadPolyPlusOptions carries party options from an older polyplus-mainmenu.json into
 * PolyPlusPartyConfig. Readable fields overwrite the current values. pingMarkerScale, written as
 * the string "big", leaves the preset 100f in place rather than failing the load. A file name with
 * no file behind it changes nothing and throws nothing.
 */
package org.melmevik.polyplus.client

import java.nio.file.Files
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.polyplus.client.party.HostJoinPolicy

class ConfigMigrationTest {
    @Test
    fun `party options move over from an older settings file, and one that can't be read keeps its value`() {
        // Touching the config runs its own one-time migration from polyplus.json and saves it.
        assertTrue(PolyPlusPartyConfig.migratedFromSplitConfigs)
        val folder = ConfigManager.active().folder
        assertTrue(Files.exists(folder.resolve("polyplus-party.json")))

        // Values are set opposite to, or apart from, the older file's, so each carried field shows
        // a visible change.
        PolyPlusPartyConfig.partyShareServer = true
        PolyPlusPartyConfig.pingMarkerScale = 100f
        val older = folder.resolve("polyplus-mainmenu.json")
        Files.writeString(older, """{"partyShareServer":false,"partyHostJoin":"NEVER","pingMarkerScale":"big"}""")
        try {
            loadPolyPlusOptions("polyplus-mainmenu.json", "party", LogManager.getLogger("test"), PolyPlusPartyConfig::loadFrom)
        } finally {
            // The older file is deleted right after loading, so it can't feed a later load.
            Files.delete(older)
        }
        assertFalse(PolyPlusPartyConfig.partyShareServer)
        assertEquals(HostJoinPolicy.NEVER, PolyPlusPartyConfig.partyHostJoin)
        assertEquals(100f, PolyPlusPartyConfig.pingMarkerScale)
        // No older file: nothing changes and nothing throws.
        loadPolyPlusOptions("polyplus-none.json", "party", LogManager.getLogger("test"), PolyPlusPartyConfig::loadFrom)
        assertFalse(PolyPlusPartyConfig.partyShareServer)
    }
}
