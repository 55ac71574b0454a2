package org.melmevik.polyplus.client.features

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient

/** Once the game has loaded to a screen, the started client tells the player how long that took. */
class StartupTimeNoticeTest {
    @Test
    fun `the player is told how long the game took to load`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        minecraft.tick()
        val loaded = Regex("""Game loaded in \d+\.\ds""")
        assertTrue(Notifications.history.any { it.kind == Notifications.Kind.INFO && loaded.matches(it.message) })
    }
}
