// Stand-in for Fabric API's client command registration event (loader library, not served by a registry):
// mods add their client commands to the dispatcher the client builds.
package net.fabricmc.fabric.api.client.command.v2

import com.mojang.brigadier.CommandDispatcher
import net.fabricmc.fabric.api.event.Event
import net.minecraft.commands.CommandBuildContext

fun interface ClientCommandRegistrationCallback {
    fun register(dispatcher: CommandDispatcher<FabricClientCommandSource>, registryAccess: CommandBuildContext)

    companion object {
        @JvmField
        val EVENT = Event<ClientCommandRegistrationCallback> { listeners ->
            ClientCommandRegistrationCallback { dispatcher, access -> listeners.forEach { it.register(dispatcher, access) } }
        }
    }
}
