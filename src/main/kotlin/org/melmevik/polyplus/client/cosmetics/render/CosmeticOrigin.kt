/*
 * Keeps a floating world origin and a per-frame camera snapshot, and builds 3x4 row-major affine
 * transforms relative to that origin. update must run each frame before fromLayer, fromWorld and
 * view, because they read the camera fields it fills. Geometry built while epoch had one value
 * must be rebuilt once epoch changes. Subtracting the origin in double precision before casting to
 * float keeps the float offsets small, even far from the world's zero.
 */
package org.melmevik.polyplus.client.cosmetics.render

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import net.minecraft.class_310
import org.joml.Matrix4f

/**
 * The floating origin for compiled cosmetic geometry: a world position snapped to a 16-block grid
 * near the camera, moved only when the camera drifts past [REBASE_BLOCKS] from it. [epoch]
 * increments whenever the origin moves.
 */
object CosmeticOrigin {
    /** Rebase once the camera drifts this far from the origin; snapping to the grid makes this rare. */
    private const val REBASE_BLOCKS = 4096.0

    /** The rebase grid: the origin always lands on a 16-block multiple. */
    private const val SNAP_BLOCKS = 16.0
    /**
     * Model units are pixels, 16 to a block, and this value is shared by every scale below.
     */
    private const val PIXELS_PER_BLOCK = 16.0f

    /** Blocks the model's neck sits above its origin. */
    private const val NECK_BLOCKS = 1.5f

    /** The floating origin, in world blocks; geometry is built relative to it. */
    var x: Double = 0.0
        private set
    var y: Double = 0.0
        private set
    var z: Double = 0.0
        private set

    /** The camera at the current snapshot, for callers that build relative to the cosmetic origin. */
    var cameraX = 0.0
        private set
    var cameraY = 0.0
        private set
    var cameraZ = 0.0
        private set

    /** Bumped whenever the origin moves; compiled geometry is stale. */
    var epoch = 0
        private set

    /**
     * Stored only for view; update refreshes these on every call, even when the origin does not
     * move.
     */
    private var yaw = 0f
    private var pitch = 0f
    private var placed = false

    /** Scales by 1/[PIXELS_PER_BLOCK] with Y and Z flipped, then lifts by [NECK_BLOCKS]. */
    private val MODEL_TO_LAYER = Matrix4f()
        .translation(0f, NECK_BLOCKS, 0f)
        .scale(1f / PIXELS_PER_BLOCK, -1f / PIXELS_PER_BLOCK, -1f / PIXELS_PER_BLOCK)
    /**
     * The inverse of MODEL_TO_LAYER, used with it in applyLayerPart to apply part transforms in
     * layer space.
     */
    private val LAYER_TO_MODEL = Matrix4f(MODEL_TO_LAYER).invert()
    /**
     * Scratch matrices are reused across calls, so applyLayerPart calls must not overlap.
     */
    private val LAYER_PART = Matrix4f()
    private val ROOT = Matrix4f()

    /** Forgets the placed origin so the next [update] re-places it. */
    fun reset() {
        // The next update then rebases unconditionally and bumps epoch.
        placed = false
    }

    /**
     * Snapshots the camera for this frame and rebases the origin if it has never been placed or the
     * camera has drifted outside the rebase range, snapping to the grid and bumping [epoch].
     */
    fun update() {
        readCamera()
        // Checks each axis on its own: an origin x of 0 with the camera at x 5000 counts as
        // drifted.
        val drifted = abs(cameraX - x) > REBASE_BLOCKS || abs(cameraY - y) > REBASE_BLOCKS || abs(cameraZ - z) > REBASE_BLOCKS
        if (placed && !drifted) return
        // floor snaps toward negative infinity: camera x 5000 gives 4992 (312 × 16), and camera x
        // -20 gives -32.
        x = floor(cameraX / SNAP_BLOCKS) * SNAP_BLOCKS
        y = floor(cameraY / SNAP_BLOCKS) * SNAP_BLOCKS
        z = floor(cameraZ / SNAP_BLOCKS) * SNAP_BLOCKS
        placed = true
        epoch++
    }

    /**
     * Model space to origin-relative world space, from the rendered layer transform, for animated
     * parts. [out] is a 3x4 row-major affine.
     *
     * @param pose The rendered layer transform.
     */
    fun fromLayer(
        out: FloatArray, pose: Matrix4f
    ) {
        // The camera's offset from the origin is added to the pose translation, which turns it
        // into an origin-relative one.
        val dx = (cameraX - x).toFloat()
        val dy = (cameraY - y).toFloat()
        val dz = (cameraZ - z).toFloat()
        val k = 1f / PIXELS_PER_BLOCK
        // The pose's first three columns, scaled to blocks with Y and Z flipped.
        for (row in 0..2) {
            out[row * 4] = pose.get(0, row) * k
            out[row * 4 + 1] = -pose.get(1, row) * k
            out[row * 4 + 2] = -pose.get(2, row) * k
        }
        // The result equals pose times MODEL_TO_LAYER. The neck lift passes through the pose's Y
        // column, which is why column 1 is scaled by NECK_BLOCKS and added to the pose's own
        // translation (column 3).
        out[3] = pose.get(1, 0) * NECK_BLOCKS + pose.get(3, 0) + dx
        out[7] = pose.get(1, 1) * NECK_BLOCKS + pose.get(3, 1) + dy
        out[11] = pose.get(1, 2) * NECK_BLOCKS + pose.get(3, 2) + dz
    }

    /**
     * World space to origin-relative world space, for unanimated cosmetics: scaled by [scale] / 16
     * and rotated by [yawDegrees] about +Y.
     */
    fun fromWorld(
        out: FloatArray, worldX: Double, worldY: Double, worldZ: Double, yawDegrees: Float, scale: Float
    ) {
        // A scale of 1 gives 0.0625 per pixel.
        val k = scale / 16f
        val rad = Math.toRadians(yawDegrees.toDouble())
        val c = cos(rad).toFloat()
        val s = sin(rad).toFloat()
        // This is a rotation about +Y: at a yaw of 90 degrees, c is 0 and s is 1, so out[2]
        // becomes -k and out[8] becomes k.
        out[0] = c * k
        out[1] = 0f
        out[2] = -s * k
        out[3] = (worldX - x).toFloat()
        out[4] = 0f
        out[5] = k
        out[6] = 0f
        out[7] = (worldY - y).toFloat()
        out[8] = s * k
        out[9] = 0f
        out[10] = c * k
        out[11] = (worldZ - z).toFloat()
    }

    /**
     * Applies one layer part's translation (in pixels), Z-Y-X rotation and scale to the model-space
     * [out] frame, conjugated through the layer space. Identity values leave [out] unchanged.
     */
    fun applyLayerPart(
        out: FloatArray,
        x: Float,
        y: Float,
        z: Float,
        xRot: Float,
        yRot: Float,
        zRot: Float,
        xScale: Float,
        yScale: Float,
        zScale: Float
    ) {
        // Returns early for identity values, which skips all the matrix work.
        if (x == 0f && y == 0f && z == 0f && xRot == 0f && yRot == 0f && zRot == 0f && xScale == 1f && yScale == 1f && zScale == 1f) return
        LAYER_PART
            .translation(x / PIXELS_PER_BLOCK, y / PIXELS_PER_BLOCK, z / PIXELS_PER_BLOCK)
            .rotateZ(zRot)
            .rotateY(yRot)
            .rotateX(xRot)
            .scale(xScale, yScale, zScale)
        // JOML's 16-float set is column-major, so each row-major row of out becomes a column of
        // ROOT.
        ROOT.set(
            out[0], out[4], out[8], 0f,
            out[1], out[5], out[9], 0f,
            out[2], out[6], out[10], 0f,
            out[3], out[7], out[11], 1f
        )
        // Gives out × LAYER_TO_MODEL × LAYER_PART × MODEL_TO_LAYER: the part transform is taken
        // into layer space, applied there, then mapped back to model space.
        ROOT.mul(LAYER_TO_MODEL).mul(LAYER_PART).mul(MODEL_TO_LAYER)
        // Reads ROOT by (column, row) and writes back row-major, dropping the constant bottom row.
        for (row in 0..2) for (column in 0..3) out[row * 4 + column] = ROOT[column, row]
    }

    /** The still draw: a 1/[PIXELS_PER_BLOCK] scale with no rotation or offset. */
    fun still(out: FloatArray) {
        // Clears everything first, so the translation entries end at zero.
        out.fill(0f)
        out[0] = 1f / PIXELS_PER_BLOCK
        out[5] = 1f / PIXELS_PER_BLOCK
        out[10] = 1f / PIXELS_PER_BLOCK
    }

    /**
     * View data for geometry compiled against the current [x]/[y]/[z] origin: the camera's offset
     * from the origin, the snapshot's yaw/pitch axes, then [shiftX]/[shiftY]/[shiftZ].
     */
    fun view(
        out: FloatArray,
        shiftX: Float,
        shiftY: Float,
        shiftZ: Float
    ) {
        val yawRadians = Math.toRadians(yaw.toDouble())
        val pitchRadians = Math.toRadians(pitch.toDouble())
        val sy = sin(yawRadians).toFloat()
        val cy = cos(yawRadians).toFloat()
        val sp = sin(pitchRadians).toFloat()
        val cp = cos(pitchRadians).toFloat()
        // The first three values are the camera offset from the origin, the same offset that
        // fromLayer adds.
        out[0] = (cameraX - x).toFloat()
        out[1] = (cameraY - y).toFloat()
        out[2] = (cameraZ - z).toFloat()
        // The next six values are two axes from yaw and pitch: at a yaw and pitch of 0 they are
        // (-1, 0, 0) and (0, 1, 0).
        out[3] = -cy
        out[4] = 0f
        out[5] = -sy
        out[6] = -sy * sp
        out[7] = cp
        out[8] = cy * sp
        out[9] = shiftX
        out[10] = shiftY
        out[11] = shiftZ
    }

    private fun readCamera() {
        // Reads the camera position as doubles, so precision is kept until the origin is
        // subtracted.
        val camera = class_310.method_1551().field_1773.method_19418()
        camera.method_19326().let {
            cameraX = it.field_1352
            cameraY = it.field_1351
            cameraZ = it.field_1350
        }
        yaw = camera.method_19330()
        pitch = camera.method_19329()
    }
}
