/*
 * Checks that a stored raw-input choice reaches Pylon's SDL display when the client starts, and
 * that setting PylonRawInput.enabled changes the display and writes the choice back to
 * PolyPlusConfig.
 */
package org.melmevik.polyplus.client.features

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import pl.tomgirl.pylon.window.DisplaySdl

class PylonRawInputTest {
    @Test
    fun `the stored raw input choice is applied to Pylon at start and a toggle is stored`() {
        // The tests' fabric.mod.json installs Pylon 0.2.6, the oldest version with the toggle.
        PolyPlusConfig.pylonRawInput = true
        // If an earlier test in this JVM already started the client, only the raw-input setup runs
        // again, so it still reads the value just set.
        if (!PolyPlusClient.initialized) KnotClient.start() else PylonRawInput.initialize()
        assertTrue(PylonRawInput.isAvailable)
        assertTrue(DisplaySdl.instance().isRawInput)

        PylonRawInput.enabled = false
        assertFalse(DisplaySdl.instance().isRawInput)
        assertEquals(false, PolyPlusConfig.pylonRawInput)
    }
}
