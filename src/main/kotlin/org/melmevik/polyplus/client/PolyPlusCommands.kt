package org.melmevik.polyplus.client

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback

/** The mod's client commands: `/particle` and the dev-bundle commands, on the dispatcher the client's chat commands run on. */
object PolyPlusCommands {
    fun register() {
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(ParticleCommands.build())
            dispatcher.register(DevBundleCommands.build())
        }
    }
}
