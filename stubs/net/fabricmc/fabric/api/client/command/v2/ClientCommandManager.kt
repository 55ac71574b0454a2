// Stand-in for Fabric API's client command manager (loader library, not served by a registry): the node
// builders of client commands, and the dispatcher the client runs them on, built from every registered
// command the first time it is asked for (Fabric builds it when the client joins a world).
package net.fabricmc.fabric.api.client.command.v2

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import net.minecraft.commands.CommandBuildContext

object ClientCommandManager {
    private var active: CommandDispatcher<FabricClientCommandSource>? = null

    @JvmStatic
    fun literal(name: String): LiteralArgumentBuilder<FabricClientCommandSource> = LiteralArgumentBuilder.literal(name)

    @JvmStatic
    fun <T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<FabricClientCommandSource, T> =
        RequiredArgumentBuilder.argument(name, type)

    @JvmStatic
    fun getActiveDispatcher(): CommandDispatcher<FabricClientCommandSource> = active
        ?: CommandDispatcher<FabricClientCommandSource>().also {
            ClientCommandRegistrationCallback.EVENT.invoker().register(it, CommandBuildContext())
            active = it
        }
}
