package org.melmevik.polyplus.compat.distanthorizons

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.multiplayer.ClientLevel
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyEvents
import org.melmevik.polyplus.mixin.compat.distanthorizons.MixinDhClientWorlds
import org.melmevik.polyplus.mixin.compat.distanthorizons.MixinDhSharedApi
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** C1: Distant Horizons gets no chunks and no level of the lobby's scene; a world's go through. */
class DhLobbyGuardTest {
    private fun wrapper(level: ClientLevel) = object : IDhApiUnsafeWrapper {
        override val wrappedMcObject: Any = level
    }

    private fun chunkUpdateDropped(level: ClientLevel): Boolean =
        CallbackInfo("applyChunkUpdate", true).also {
            (object : MixinDhSharedApi() {}).handler("polyplus\$ignoreLobbyChunks", Any(), wrapper(level), false, it)
        }.isCancelled

    @Test
    fun `the lobby's scene level is kept from Distant Horizons once built, a world's level is not`() {
        if (!PolyPlusClient.initialized) KnotClient.start()
        val scene = ClientLevel()
        val world = ClientLevel()
        // Distant Horizons' first render hook sets the guard up; the lobby then builds its scene.
        assertFalse(DhLobbyGuard.skipRender())
        assertFalse(chunkUpdateDropped(scene))
        LobbyEvents.built(scene)
        assertTrue(chunkUpdateDropped(scene))
        assertFalse(chunkUpdateDropped(world))
        val load = CallbackInfoReturnable<Any?>("getOrLoadLevel", true, Any())
        (object : MixinDhClientWorlds() {}).handler("polyplus\$noLobbyLevel", wrapper(scene), load)
        assertTrue(load.isCancelled)
        assertNull(load.returnValue)
    }
}
