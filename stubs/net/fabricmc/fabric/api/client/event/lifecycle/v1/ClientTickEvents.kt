// Stand-in for Fabric API's client tick events (loader library, not served by a registry): the stand-in
// Minecraft posts END_CLIENT_TICK at the end of each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.client.Minecraft

object ClientTickEvents {
    fun interface EndTick {
        fun onEndTick(client: Minecraft)
    }

    @JvmField
    val END_CLIENT_TICK = Event<EndTick> { listeners -> EndTick { c -> listeners.forEach { it.onEndTick(c) } } }
}
