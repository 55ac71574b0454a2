package org.melmevik.polyplus.client

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import org.melmevik.oneconfig.internal.legacy.command.FabricClientCommandSource

/** The mod's client commands: the tree the player's chat commands run against. */
object PolyPlusCommands {
    val dispatcher = CommandDispatcher<FabricClientCommandSource>()

    /** Builders for the nodes of the mod's client commands. */
    val commands = Builders

    object Builders {
        fun literal(name: String): LiteralArgumentBuilder<FabricClientCommandSource> = LiteralArgumentBuilder.literal(name)

        fun <T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<FabricClientCommandSource, T> =
            RequiredArgumentBuilder.argument(name, type)
    }

    fun register() {
        dispatcher.register(ParticleCommands.build())
        // The dev-bundle commands are built on Fabric's client command API: they go to the dispatcher Fabric builds.
        ClientCommandRegistrationCallback.EVENT.register { fabricDispatcher, _ -> fabricDispatcher.register(DevBundleCommands.build()) }
    }
}
