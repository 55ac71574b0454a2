// Stand-in for Distant Horizons' client API (another mod, not served): started by its client entrypoint
// (the installed mod's fabric.mod.json names this class), it takes in each chunk the client loads (Fabric's
// chunk event) through SharedApi. Its render calls record the level drawn in its render state and draw
// nothing (no renderer); each frame's level pass calls renderLods.
package com.seibel.distanthorizons.core.api.internal

import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents

object ClientApi : ClientModInitializer {
    @JvmField
    val RENDER_STATE = RenderState()

    override fun onInitializeClient() {
        ClientChunkEvents.CHUNK_LOAD.register { level, chunk ->
            SharedApi.applyChunkUpdate(object : IChunkWrapper {
                override val wrappedMcObject: Any = chunk
            }, object : ILevelWrapper {
                override val wrappedMcObject: Any = level
            }, false)
        }
    }

    fun renderLods(level: ILevelWrapper) {
        RENDER_STATE.clientLevelWrapper = level
    }

    fun renderDeferredLodsForShaders(level: ILevelWrapper) {
        RENDER_STATE.clientLevelWrapper = level
    }

    fun renderFadeOpaque() {}

    fun renderFadeTransparent() {}

    /** The level the last LOD render was for. */
    class RenderState {
        @JvmField
        var clientLevelWrapper: ILevelWrapper? = null
    }
}
