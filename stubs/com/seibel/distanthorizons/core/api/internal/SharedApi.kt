// Stand-in for Distant Horizons' API shared by client and server (another mod, not served): its world (the
// singleplayer one while an integrated server runs, else the client one) and the chunk updates it takes in,
// each into its level's data (loaded with the first chunk: the stand-in game posts no level-load event). The
// listed MixinDhSharedApi's head hook runs first, as in the merged class, and may drop the update.
package com.seibel.distanthorizons.core.api.internal

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import com.seibel.distanthorizons.core.world.DhClientServerWorld
import com.seibel.distanthorizons.core.world.DhClientWorld
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import org.melmevik.polyplus.mixin.compat.distanthorizons.MixinDhSharedApi
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

object SharedApi {
    private val merged = object : MixinDhSharedApi() {}

    val clientWorld = DhClientWorld()

    val clientServerWorld = DhClientServerWorld()

    fun applyChunkUpdate(chunk: IChunkWrapper, level: ILevelWrapper, waitForLoadedWorld: Boolean) {
        val head = CallbackInfo("applyChunkUpdate", true)
        MixinHandlers.call(merged, "polyplus\$ignoreLobbyChunks", chunk, level, waitForLoadedWorld, head)
        if (head.isCancelled) return
        val data = if (Minecraft.getInstance().hasSingleplayerServer()) clientServerWorld.getOrLoadLevel(level) else clientWorld.getOrLoadLevel(level)
        data?.updateChunk(chunk)
    }
}
