/*
 * Computes where the wearer preview sits and which way it faces. The first place turns the
 * renderer's row-major root pose into a layer matrix. The second pushes an anchor point far along
 * the eye's Z axis and stores that point, plus the eye's right and up axes, in the view array; it
 * also writes a model matrix translated there. All calls share the scratch matrices and vector
 * below, so they must not overlap.
 */
package org.melmevik.polyplus.client.cosmetics.render

import org.joml.Matrix4f
import org.joml.Vector3f

/** Places the shared wearer preview relative to the rendered character, working back from the renderer's root pose. */
internal object PreviewEffects {

    /** Height, in blocks, of the layer origin above the root. */
    private const val NECK_BLOCKS = 1.5f

    // How far the reference point is pushed along the eye's Z axis before it is brought back into layer space.
    private const val CAMERA_DISTANCE = 1000.0f

    // Body size in blocks that the layer scale is derived from.
    private const val BODY_BLOCKS = 1.0f

    // Model pixels per block.
    private const val PIXELS_PER_BLOCK = 16.0f

    /** Places [wearer]'s preview from the renderer's root pose [root], a row-major 3x4 affine matrix. */
    fun place(wearer: CosmeticWearers.Wearer, eye: Matrix4f, root: FloatArray) {
        // Transposes the rows into JOML's column-major order, so root[3], root[7] and root[11]
        // become the translation.
        rootMatrix.set(
            root[0], root[4], root[8], 0.0f,
            root[1], root[5], root[9], 0.0f,
            root[2], root[6], root[10], 0.0f,
            root[3], root[7], root[11], 1.0f
        )

        // From layer space into the root's origin space, in model pixels with Y and Z flipped.
        val k = BODY_BLOCKS / PIXELS_PER_BLOCK
        // invert() overwrites rootMatrix, which is refilled above on every call. With k = 0.0625,
        // a point 16 units up after the inverse lands at -1 + 1.5 = 0.5.
        toLayer.translation(0.0f, NECK_BLOCKS, 0.0f).scale(k, -k, -k).mul(rootMatrix.invert())
        place(wearer.previewView, wearer.previewModel, eye, toLayer, 1.0f)
        wearer.previewPlaced = true
    }

    /** @param layer maps layer space into the space [eye] takes.
     *  @param bodyY layer-space height of the point the view is anchored on. */
    fun place(view: FloatArray, model: Matrix4f, eye: Matrix4f, layer: Matrix4f, bodyY: Float) {
        eye.mul(layer, toEye)
        toEye.invert(fromEye)

        // The body point in eye space, pushed along the eye's Z axis.
        toEye.transformPosition(0.0f, bodyY, 0.0f, point)
        point.z += CAMERA_DISTANCE

        // Back into layer space.
        fromEye.transformPosition(point)
        view[0] = point.x
        view[1] = point.y
        view[2] = point.z

        // Writes into model without changing layer, and must run before direction() reuses point.
        layer.translate(point.x, point.y, point.z, model)

        // The eye's right and up axes in layer space; the last slot is cleared.
        direction(view, 3, 1.0f, 0.0f)
        direction(view, 6, 0.0f, -1.0f)
        view[9] = 0.0f
        view[10] = 0.0f
        view[11] = 0.0f
    }

    private fun direction(view: FloatArray, at: Int, x: Float, y: Float) {
        fromEye.transformDirection(x, y, 0.0f, point)
        // A zero-length direction stays all zeros instead of being normalized.
        if (point.lengthSquared() > 0.0f) point.normalize()
        view[at] = point.x
        view[at + 1] = point.y
        view[at + 2] = point.z
    }

    // Scratch state, reused so placement allocates nothing per call.
    private val rootMatrix = Matrix4f()
    private val toLayer = Matrix4f()
    private val toEye = Matrix4f()
    private val fromEye = Matrix4f()
    private val point = Vector3f()
}
