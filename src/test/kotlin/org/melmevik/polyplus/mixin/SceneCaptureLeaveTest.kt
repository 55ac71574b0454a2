package org.melmevik.polyplus.mixin

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyCapture
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.mixin.client.lobby.MixinClientWorld
import org.melmevik.polyplus.mixin.client.lobby.MixinMinecraftServer
import org.melmevik.polyplus.mixin.client.lobby.MixinMinecraft as LobbyMinecraftHooks
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** The world's saves, the game's ticks and its disconnect reach the lobby capture; leaving a settled world records it as the world left. */
class SceneCaptureLeaveTest {
    @Test
    fun `leaving a settled local world records it as the world the lobby comes back from`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val before = LobbySceneStore.lastWorld
        minecraft.launchIntegratedServer("island", "Island", null)
        minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        try {
            MixinMinecraftServer().handler("polyplus\$captureAfterSave", false, true, true, CallbackInfoReturnable<Boolean>("saveEverything", false))
            // Minecraft.tick, as the lobby's MixinMinecraft hooks it: the lobby scene, then the capture.
            repeat(SETTLED_TICKS) { LobbyMinecraftHooks().handler("polyplus\$tickLobby", CallbackInfo("tick", false)) }
            // ClientLevel.disconnect, as MixinClientWorld hooks it when the player leaves.
            MixinClientWorld().handler("polyplus\$captureBeforeDisconnect", CallbackInfo("disconnect", false))
            assertEquals("world:island", LobbySceneStore.lastWorld)
        } finally {
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            LobbyCapture.onClientTick()
            LobbySceneStore.lastWorld = before
        }
    }

    private companion object {
        const val SETTLED_TICKS = 61
    }
}
