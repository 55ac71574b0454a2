// Stand-in for Minecraft's extracted camera state (host class, not rebuilt): its orientation, position,
// projection matrix and fog.
package net.minecraft.client.renderer.state.level

import net.minecraft.client.renderer.fog.FogData
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf

class CameraRenderState {
    @JvmField var orientation = Quaternionf()
    @JvmField var pos: Vec3 = Vec3.ZERO
    @JvmField var projectionMatrix = Matrix4f()
    @JvmField var fogData = FogData()
}
