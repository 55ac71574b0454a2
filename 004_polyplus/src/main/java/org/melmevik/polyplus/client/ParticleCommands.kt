/*
 * Registers the client-side "particle" command, which sets or clears the local player's particle
 * color. The change is written to CosmeticCatalog first and then sent as a packet over
 * PolyConnection. A green or red chat message reports whether the send succeeded.
 */
package org.melmevik.polyplus.client

import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import org.melmevik.oneconfig.internal.legacy.chat.ChatFormatting
import org.melmevik.oneconfig.internal.legacy.chat.Component
import org.melmevik.oneconfig.internal.legacy.command.FabricClientCommandSource
import org.melmevik.polyplus.client.PolyPlusCommands.commands
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform

object ParticleCommands {
    /**
     * Each channel is limited to 0..255, so it fits in one byte. Brigadier rejects any value
     * outside that range before the command runs, which keeps the shifted fields in setColor from
     * overlapping.
     */
    private fun channel(name: String): RequiredArgumentBuilder<FabricClientCommandSource, Int> =
        commands.argument(name, IntegerArgumentType.integer(0, 255))

    /**
     * Accepts three forms: "particle reset", "particle r g b" (alpha defaults to 255), and
     * "particle r g b a".
     */
    fun build(): LiteralArgumentBuilder<FabricClientCommandSource> = commands.literal("particle")
        .then(commands.literal("reset").executes { ctx ->
            reset(ctx.source)
        })
        .then(channel("r").then(channel("g").then(channel("b").executes { ctx ->
            setColor(
                ctx.source,
                IntegerArgumentType.getInteger(ctx, "r"),
                IntegerArgumentType.getInteger(ctx, "g"),
                IntegerArgumentType.getInteger(ctx, "b"),
                255,
            )
        }.then(channel("a").executes { ctx ->
            setColor(
                ctx.source,
                IntegerArgumentType.getInteger(ctx, "r"),
                IntegerArgumentType.getInteger(ctx, "g"),
                IntegerArgumentType.getInteger(ctx, "b"),
                IntegerArgumentType.getInteger(ctx, "a"),
            )
        }))))

    /**
     * For example, r=255, g=128, b=0, a=255 packs to 0xFFFF8000. Any alpha of 128 or more sets the
     * sign bit, so the Int is negative.
     */
    private fun setColor(source: FabricClientCommandSource, r: Int, g: Int, b: Int, a: Int): Int {
        // Pack into 0xAARRGGBB.
        val color = (a shl 24) or (r shl 16) or (g shl 8) or b

        // The local change is made before the send, so it stays in place even if syncing fails, as
        // the failure message says.
        CosmeticCatalog.setParticleColor(ClientPlatform.localPlayerUuid(), color)
        PolyConnection.sendPacket(ServerboundPacket.SetParticleColor(color)).fold(
            onSuccess = { source.sendFeedback(Component.literal("Particle color set to RGBA($r, $g, $b, $a).").withStyle(ChatFormatting.GREEN)) },
            onFailure = { source.sendFeedback(Component.literal("Particle color applied locally, but failed to sync: ${it.message}").withStyle(ChatFormatting.RED)) },
        )
        // Returns 1 whether or not syncing worked; a failure is reported only through the red
        // feedback message.
        return 1
    }

    private fun reset(source: FabricClientCommandSource): Int {
        CosmeticCatalog.clearParticleColor(ClientPlatform.localPlayerUuid())
        // Sends a null color in the same packet type that setColor uses.
        PolyConnection.sendPacket(ServerboundPacket.SetParticleColor(null)).fold(
            onSuccess = { source.sendFeedback(Component.literal("Particle color reset to default.").withStyle(ChatFormatting.GREEN)) },
            onFailure = { source.sendFeedback(Component.literal("Particle color reset locally, but failed to sync: ${it.message}").withStyle(ChatFormatting.RED)) },
        )
        return 1
    }
}
