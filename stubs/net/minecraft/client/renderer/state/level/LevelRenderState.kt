// Stand-in for Minecraft's extracted level state (host class, not rebuilt): the camera, the game time
// and partial tick the level is drawn at, the player and the block entities to draw.
package net.minecraft.client.renderer.state.level

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState

class LevelRenderState {
    @JvmField var cameraRenderState = CameraRenderState()
    @JvmField var render3dCrosshair = true
    @JvmField var gameTime = 0L
    @JvmField var worldPartialTicks = 0f
    @JvmField var playerRenderState = PlayerRenderState()
    @JvmField val blockEntityRenderStates: MutableList<BlockEntityRenderState> = ArrayList()

    /** Intermediary name of [blockEntityRenderStates] (the same list). */
    @JvmField val field_62646: MutableList<BlockEntityRenderState> = blockEntityRenderStates

    /** Whether the level holds a player to draw. */
    class PlayerRenderState {
        @JvmField var hasPlayer = false
    }
}
