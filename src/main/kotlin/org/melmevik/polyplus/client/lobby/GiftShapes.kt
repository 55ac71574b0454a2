/*
 * Measures a gift model's bones in their bind pose, and counts the frames in animated texture
 * strips. of() turns each of the eight corners of every cube, first by the cube's rotation and
 * then by each ancestor bone's rotation up to the root. It folds the turned corners into separate
 * bounds for the box, the lid bone, the bow subtree and the skirt subtree. It then scales those
 * bounds from model pixels into a GiftShape.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.joml.Quaternionf
import org.joml.Vector3f

internal object GiftShapes {

    // Model pixels per unit of scale.
    private const val PIXELS = 16.0

    // Height share of the lid point when the model has no lid bone.
    private const val LID_SHARE = 0.8

    // Bounds the walk up the parent chain, should a model's bones form a cycle.
    private const val MAX_DEPTH = 32

    // Rotations below this, in degrees, count as none.
    private const val STILL = 1e-4f

    /**
     * Bones under a bone of this name, matched ignoring case, stay out of the box, lid and bow
     * measures.
     */
    private const val SKIRT = "skirt"

    /**
     * How many frames a PNG strip holds when each frame maps to a texture of the given size.
     * 1 for any non-positive size or a non-finite ratio.
     */
    fun frames(pngWidth: Int, pngHeight: Int, textureWidth: Int, textureHeight: Int): Int {
        if (pngWidth <= 0 || pngHeight <= 0 || textureWidth <= 0 || textureHeight <= 0) return 1
        // Frames stack down the strip, so one frame's height is the PNG width scaled by the
        // texture's aspect: a 16 by 64 PNG for a 16 by 16 texture gives 64 * 16 / (16 * 16) = 4.
        val frames = pngHeight.toDouble() * textureWidth / (pngWidth.toDouble() * textureHeight)
        if (!frames.isFinite()) return 1
        // A strip shorter than one frame is lifted to 1: a 40 by 16 PNG for a 16 by 16 texture
        // gives 0.4, which rounds to 0 and is then raised to 1.
        return frames.roundToInt().coerceAtLeast(1)
    }

    /**
     * Measures [geometry] in its bind pose, scaled by [scale] per [PIXELS] model pixels: the box's
     * extents, the centre of the [lid] bone and the top of the bones under [tip]. Bones under the
     * skirt are measured apart. Null when nothing measured or the model has no height.
     */
    fun of(
        geometry: PropGeometry,
        scale: Double = 1.0,
        lid: String = "lid",
        tip: String = "bow",
    ): GiftShape? {
        val whole = Bounds()
        // The farthest horizontal distance of any non-skirt corner from the vertical axis, in
        // model pixels.
        var round = 0.0
        val lidBox = Bounds()
        val tipBox = Bounds()
        // Bones under the skirt, kept out of the box's bounds.
        val skirtBox = Bounds()
        // The skirt takes the larger of |x| and |z| rather than the diagonal, so it is a square
        // half-extent, unlike round.
        var skirtRound = 0.0
        val point = Vector3f()

        for (bone in geometry.bones.values) {
            // Only the bone named lid counts, not its children, while the bow and skirt tests
            // cover whole subtrees.
            val inLid = bone.name.equals(lid, true)
            val inTip = under(geometry, bone, tip)
            val inSkirt = under(geometry, bone, SKIRT)
            for (cube in bone.cubes) {
                val x0 = min(cube.origin.x, cube.origin.x + cube.size.x) - cube.inflate
                val y0 = min(cube.origin.y, cube.origin.y + cube.size.y) - cube.inflate
                val z0 = min(cube.origin.z, cube.origin.z + cube.size.z) - cube.inflate
                val x1 = max(cube.origin.x, cube.origin.x + cube.size.x) + cube.inflate
                val y1 = max(cube.origin.y, cube.origin.y + cube.size.y) + cube.inflate
                val z1 = max(cube.origin.z, cube.origin.z + cube.size.z) + cube.inflate
                // Without its own pivot, a cube turns about its centre.
                val pivot = cube.pivot ?: Vector3f((x0 + x1) / 2f, (y0 + y1) / 2f, (z0 + z1) / 2f)
                // Bits 0, 1 and 2 of the corner index pick the high x, y and z face: corner 5,
                // binary 101, is (x1, y0, z1).
                for (corner in 0 until 8) {
                    point.set(
                        if (corner and 1 == 0) x0 else x1,
                        if (corner and 2 == 0) y0 else y1,
                        if (corner and 4 == 0) z0 else z1,
                    )
                    // The cube's own turn first, then each bone's turn about its pivot, up to the root.
                    turn(point, cube.rotation, pivot, cube = true)
                    var link: PropBone? = bone
                    var depth = 0
                    // At most MAX_DEPTH bones are applied. A missing parent ends the chain, and
                    // the takeIf stops a bone that names itself as its parent.
                    while (link != null && depth++ < MAX_DEPTH) {
                        turn(point, link.rotation, link.pivot)
                        link = geometry.bones[link.parent]?.takeIf { it !== link }
                    }
                    if (inSkirt) {
                        skirtBox.include(point)
                        skirtRound = max(skirtRound, max(abs(point.x.toDouble()), abs(point.z.toDouble())))
                    } else {
                        whole.include(point)
                        round = max(round, hypot(point.x.toDouble(), point.z.toDouble()))
                        if (inLid) lidBox.include(point)
                        if (inTip) tipBox.include(point)
                    }
                }
            }
        }
        // There is no non-skirt cube, so there is nothing to size.
        if (whole.empty) return null
        // At scale 1, 16 model pixels make one unit.
        val unit = scale / PIXELS
        val height = whole.maxY * unit
        // The negated test also rejects a NaN height, as well as a top at or below zero.
        if (!(height > 0.0)) return null
        // Half-extents are measured from the origin, not from the box centre: x running from -2 to
        // 6 gives halfX 6 pixels, which is 0.375 units at scale 1. A missing lid at height 2 falls
        // back to y 1.6.
        return GiftShape(
            halfX = max(abs(whole.minX), abs(whole.maxX)) * unit,
            halfZ = max(abs(whole.minZ), abs(whole.maxZ)) * unit,
            height = height,
            // Without a lid or bow bone, fall back to points on the centre line.
            lid = if (lidBox.empty) GiftPoint(0.0, height * LID_SHARE, 0.0)
                  else GiftPoint(lidBox.midX * unit, lidBox.midY * unit, lidBox.midZ * unit),
            tip = if (tipBox.empty) GiftPoint(0.0, height, 0.0)
                  else GiftPoint(tipBox.midX * unit, tipBox.maxY * unit, tipBox.midZ * unit),
            round = round * unit,
            skirt = skirtRound * unit,
            skirtTop = if (skirtBox.empty) 0.0 else skirtBox.maxY * unit,
        )
    }

    /**
     * Whether [bone] hangs under [name], itself included. A self-parent ends the walk, and
     * [MAX_DEPTH] bails on anything truly cyclic.
     */
    private fun under(geometry: PropGeometry, bone: PropBone, name: String): Boolean {
        var link: PropBone? = bone
        var depth = 0
        // The match ignores case and starts with the bone itself, so a bone named bow counts as
        // under bow.
        while (link != null && depth++ < MAX_DEPTH) {
            if (link.name.equals(name, ignoreCase = true)) return true
            link = geometry.bones[link.parent]?.takeIf { it !== link }
        }
        return false
    }

    /**
     * Turns [point] about [pivot] by [rotation], in degrees: cube turns compose XYZ, bone turns
     * ZYX, with x and z negated.
     */
    private fun turn(point: Vector3f, rotation: Vector3f, pivot: Vector3f, cube: Boolean = false) {
        // Near-zero turns leave the point untouched, and no quaternion is built for them.
        if (STILL > abs(rotation.x) && STILL > abs(rotation.y) && STILL > abs(rotation.z)) return
        val spin = if (cube) {
            Quaternionf().rotationXYZ(-radians(rotation.x), radians(rotation.y), -radians(rotation.z))
        } else {
            Quaternionf().rotationZYX(-radians(rotation.z), radians(rotation.y), -radians(rotation.x))
        }
        // Shifting the point so the pivot sits at the origin, rotating, then shifting back turns
        // the point about the pivot instead of about the model origin.
        point.sub(pivot)
        spin.transform(point)
        point.add(pivot)
    }

    private fun radians(degrees: Float): Float = Math.toRadians(degrees.toDouble()).toFloat()

    /**
     * Starting at the infinities keeps the bounds empty until the first include. While empty, the
     * mids are NaN, so callers check empty first.
     */
    private class Bounds {
        var minX = Double.POSITIVE_INFINITY; var minY = minX; var minZ = minX
        var maxX = Double.NEGATIVE_INFINITY; var maxY = maxX; var maxZ = maxX

        val empty: Boolean get() = minX > maxX
        val midX: Double get() = (minX + maxX) / 2
        val midY: Double get() = (minY + maxY) / 2
        val midZ: Double get() = (minZ + maxZ) / 2

        fun include(point: Vector3f) {
            minX = min(minX, point.x.toDouble()); minY = min(minY, point.y.toDouble())
            minZ = min(minZ, point.z.toDouble()); maxX = max(maxX, point.x.toDouble())
            maxY = max(maxY, point.y.toDouble()); maxZ = max(maxZ, point.z.toDouble())
        }
    }
}
