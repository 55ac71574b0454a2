package org.melmevik.polyplus.client

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.mixin.client.MixinMinecraftTitle

class WindowTitleTest {
    @Test
    fun `under the OneClient launcher the window title names the launcher and Minecraft versions`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        System.setProperty("minecraft.launcher.brand", " oneclient ")
        System.setProperty("minecraft.launcher.version", "1.12.0")
        try {
            // The handler MixinMinecraftTitle puts on Minecraft.createTitle's return.
            val handler = MixinMinecraftTitle::class.java.getDeclaredMethod("polyplus\$oneClientTitle", String::class.java)
            handler.isAccessible = true
            val title = handler.invoke(MixinMinecraftTitle(), minecraft.createTitle())
            assertEquals("OneClient 1.12.0 - Minecraft ${KnotClient.MINECRAFT_VERSION}", title)
        } finally {
            System.clearProperty("minecraft.launcher.brand")
            System.clearProperty("minecraft.launcher.version")
        }
    }
}
