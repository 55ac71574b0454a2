package org.melmevik.polyplus.client

import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.internal.legacy.chat.ChatFormatting
import org.melmevik.oneconfig.internal.legacy.chat.Component
import org.melmevik.oneconfig.internal.legacy.command.FabricClientCommandSource
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.utils.ClientPlatform

/** W6: `/particle r g b [a]` and `/particle reset` set the local player's particle colour. */
class ParticleCommandsTest {
    private val feedback = ArrayList<Component>()
    private val player = object : FabricClientCommandSource() {
        override fun sendFeedback(message: Component) {
            feedback += message
        }
    }

    @Test
    fun `the particle command packs the channels, applies them at once and resets them`() {
        KnotClient.start()
        val me = ClientPlatform.localPlayerUuid()

        assertEquals(1, PolyPlusCommands.dispatcher.execute("particle 255 128 0", player))
        assertEquals(0xFFFF8000.toInt(), CosmeticCatalog.getParticleColor(me))
        assertTrue(feedback.single().string.startsWith("Particle color"))

        PolyPlusCommands.dispatcher.execute("particle 0 0 255 128", player)
        assertEquals(0x800000FF.toInt(), CosmeticCatalog.getParticleColor(me))

        PolyPlusCommands.dispatcher.execute("particle reset", player)
        assertNull(CosmeticCatalog.getParticleColor(me))
        // Unsynced or not, the local change stands: green when sent, red when only local.
        val synced = feedback.last().string.startsWith("Particle color reset to default")
        assertEquals(if (synced) ChatFormatting.GREEN else ChatFormatting.RED, feedback.last().style)
    }

    @Test
    fun `a channel outside 0 to 255 or a missing channel is refused`() {
        KnotClient.start()
        assertThrows(CommandSyntaxException::class.java) { PolyPlusCommands.dispatcher.execute("particle 256 0 0", player) }
        assertThrows(CommandSyntaxException::class.java) { PolyPlusCommands.dispatcher.execute("particle 10 20", player) }
        assertTrue(feedback.isEmpty())
    }
}
