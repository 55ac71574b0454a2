// Stand-in for Minecraft's view frustum (host class, not rebuilt): the planes of a projection times a
// model-view matrix, tested against boxes with JOML.
package net.minecraft.client.renderer.culling

import net.minecraft.world.phys.AABB
import org.joml.FrustumIntersection
import org.joml.Matrix4f

class Frustum(modelView: Matrix4f, projection: Matrix4f) {
    private val planes = FrustumIntersection(Matrix4f(projection).mul(modelView))
    private var camX = 0.0
    private var camY = 0.0
    private var camZ = 0.0

    /** Where the camera is: boxes are tested relative to it. */
    fun prepare(x: Double, y: Double, z: Double) {
        camX = x
        camY = y
        camZ = z
    }

    fun isVisible(box: AABB): Boolean = planes.testAab(
        (box.minX - camX).toFloat(), (box.minY - camY).toFloat(), (box.minZ - camZ).toFloat(),
        (box.maxX - camX).toFloat(), (box.maxY - camY).toFloat(), (box.maxZ - camZ).toFloat(),
    )
}
