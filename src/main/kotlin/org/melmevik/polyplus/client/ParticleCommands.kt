/*
 * Builds a client command node "particle" that either sets the local player's particle colour from
 * 0–255 channels or resets it. Each path first refuses while an aura colour save is pending. It
 * then records that a particle choice was made, updates the local cosmetic catalog at once, and
 * sends the same value to the server over the websocket connection. A failed send only changes the
 * feedback, so the local change always stays.
 */
package org.melmevik.polyplus.client

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.minecraft.class_124
import net.minecraft.class_2561

import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Client commands for setting or resetting the local particle colour. */
object ParticleCommands {

    /**
     * Brigadier bounds every channel to 0..255, so setColor never gets a value that would spill
     * into a neighbouring byte of the packed colour.
     */
    private fun channel(name: String): RequiredArgumentBuilder<FabricClientCommandSource, Int> =
        ClientCommandManager.argument(name, IntegerArgumentType.integer(0, 255))

    /**
     * Accepts "particle reset", "particle r g b" with alpha defaulting to 255 (fully opaque), and
     * "particle r g b a".
     */
    fun build(): LiteralArgumentBuilder<FabricClientCommandSource> =
        ClientCommandManager.literal("particle")
            .then(ClientCommandManager.literal("reset").executes { reset(it.source) })
            .then(
                channel("r").then(
                    channel("g").then(
                        channel("b").executes { setColor(it.source, IntegerArgumentType.getInteger(it, "r"), IntegerArgumentType.getInteger(it, "g"), IntegerArgumentType.getInteger(it, "b"), 255) }
                            .then(
                                channel("a").executes { setColor(it.source, IntegerArgumentType.getInteger(it, "r"), IntegerArgumentType.getInteger(it, "g"), IntegerArgumentType.getInteger(it, "b"), IntegerArgumentType.getInteger(it, "a")) }
                            )
                    )
                )
            )
    /**
     * Refuses the command while an aura colour save is still pending,
     * telling the player to try again.
     */
    private fun refused(source: FabricClientCommandSource): Boolean {
        if (!ColourSaves.auraPending()) return false
        source.sendFeedback(class_2561.method_43470("Your colors are still saving. Try again in a moment.").method_27692(class_124.field_1061))
        return true
    }

    private fun setColor(source: FabricClientCommandSource, r: Int, g: Int, b: Int, a: Int): Int {
        // A refusal still returns success, so Brigadier reports no command error. The red message
        // is the only feedback.
        if (refused(source)) return Command.SINGLE_SUCCESS
        // Packs the channels as ARGB. For example, r=255, g=128, b=0, a=255 gives 0xFFFF8000.
        val argb = (a shl 24) or (r shl 16) or (g shl 8) or b
        // Recorded before both the local and the remote update, whether or not the sync later
        // succeeds.
        ColourSaves.particleChoices.made()
        CosmeticCatalog.setParticleColor(ClientPlatform.localPlayerUuid(), argb)

        // fold picks a green confirmation on success, or a red message that carries the failure
        // text.
        PolyConnection.sendPacket(ServerboundPacket.SetParticleColor(argb)).fold(
            onSuccess = {
                source.sendFeedback(class_2561.method_43470("Particle color set to RGBA($r, $g, $b, $a).").method_27692(class_124.field_1060))
            },
            onFailure = { e ->
                source.sendFeedback(class_2561.method_43470("Particle color applied locally, but failed to sync: ${e.message}").method_27692(class_124.field_1061))
            },
        )
        return Command.SINGLE_SUCCESS
    }

    private fun reset(source: FabricClientCommandSource): Int {
        if (refused(source)) return Command.SINGLE_SUCCESS
        ColourSaves.particleChoices.made()
        CosmeticCatalog.clearParticleColor(ClientPlatform.localPlayerUuid())

        // Sends a null colour, the reset counterpart of the packed value that setColor sends.
        PolyConnection.sendPacket(ServerboundPacket.SetParticleColor(null)).fold(
            onSuccess = {
                source.sendFeedback(class_2561.method_43470("Particle color reset to default.").method_27692(class_124.field_1060))
            },
            onFailure = { e ->
                source.sendFeedback(class_2561.method_43470("Particle color reset locally, but failed to sync: ${e.message}").method_27692(class_124.field_1061))
            },
        )
        return Command.SINGLE_SUCCESS
    }
}
