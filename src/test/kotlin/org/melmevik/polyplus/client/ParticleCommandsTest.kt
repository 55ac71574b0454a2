/*
 * Runs `/particle` through the active client dispatcher with a source that records feedback, then
 * reads the colour back from CosmeticCatalog for the local player's UUID. Colours come back packed
 * as ARGB ints, with alpha 255 when no alpha is given.
 */
package org.melmevik.polyplus.client

import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.utils.ClientPlatform

/** `/particle r g b [a]` and `/particle reset`, run as the client's chat commands, set the local player's particle colour. */
class ParticleCommandsTest {
    private val feedback = ArrayList<Component>()
    private val player = object : FabricClientCommandSource {
        override fun sendFeedback(message: Component) {
            feedback += message
        }
    }

    /**
     * Returns the command's result, which is 1 on success.
     */
    private fun run(command: String) = ClientCommandManager.getActiveDispatcher().execute(command, player)

    @Test
    fun `the particle command packs the channels, applies them at once and resets them`() {
        KnotClient.start()
        val me = ClientPlatform.localPlayerUuid()

        assertEquals(1, run("particle 255 128 0"))
        // 255, 128, 0 with the default alpha pack as alpha FF, red FF, green 80, blue 00, which is
        // 0xFFFF8000.
        assertEquals(0xFFFF8000.toInt(), CosmeticCatalog.getParticleColor(me))
        assertTrue(feedback.single().string.startsWith("Particle color"))

        run("particle 0 0 255 128")
        // Alpha 128 is 0x80 in the top byte, so 0, 0, 255, 128 packs as 0x800000FF.
        assertEquals(0x800000FF.toInt(), CosmeticCatalog.getParticleColor(me))

        run("particle reset")
        // Reset removes the colour, so the lookup gives null rather than a default.
        assertNull(CosmeticCatalog.getParticleColor(me))
        // Unsynced or not, the local change stands.
        assertTrue(feedback.last().string.startsWith("Particle color reset"))
    }

    @Test
    fun `a channel outside 0 to 255 or a missing channel is refused`() {
        KnotClient.start()
        // Both inputs fail parsing, so the dispatcher throws before the command runs and sends no
        // feedback.
        assertThrows(CommandSyntaxException::class.java) { run("particle 256 0 0") }
        assertThrows(CommandSyntaxException::class.java) { run("particle 10 20") }
        assertTrue(feedback.isEmpty())
    }
}
