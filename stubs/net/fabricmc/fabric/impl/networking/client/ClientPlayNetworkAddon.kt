// Stand-in for Fabric API's networking addon of a client play connection (loader library, not served by a
// registry): made with each connection's listener, it tells the INIT listeners of the new connection. The
// listed MixinClientPlayNetworkAddon's head hook runs first, as in the merged class, and may hold the event.
package net.fabricmc.fabric.impl.networking.client

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import org.melmevik.polyplus.mixin.compat.fabric.MixinClientPlayNetworkAddon
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class ClientPlayNetworkAddon(private val handler: ClientPacketListener, private val client: Minecraft) {
    private val merged = MixinClientPlayNetworkAddon()

    fun invokeInitEvent() {
        val head = CallbackInfo("invokeInitEvent", true)
        MixinHandlers.call(merged, "polyplus\$quietLobbyConnection", head)
        if (head.isCancelled) return
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, client)
    }
}
