/*
 * Sets the launcher brand and version system properties, then checks the window title the client
 * builds from them.
 */
package org.melmevik.polyplus.client

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WindowTitleTest {
    @Test
    fun `under the OneClient launcher the window title names the launcher and Minecraft versions`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        // The brand is set padded and in lower case, but the expected title spells it differently,
        // so the title must trim and normalise it.
        System.setProperty("minecraft.launcher.brand", " oneclient ")
        System.setProperty("minecraft.launcher.version", "1.12.0")
        try {
            // Minecraft.createTitle, with MixinMinecraftTitle's handler on its return: the launcher's window title.
            assertEquals("OneClient 1.12.0 - Minecraft ${KnotClient.MINECRAFT_VERSION}", minecraft.createTitle())
        } finally {
            // Cleared in finally so that a failed assertion doesn't leave launcher properties set
            // for later tests' titles.
            System.clearProperty("minecraft.launcher.brand")
            System.clearProperty("minecraft.launcher.version")
        }
    }
}
