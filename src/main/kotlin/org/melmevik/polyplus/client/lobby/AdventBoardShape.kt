/*
 * Maps points on the board's doors into model space: each point is first swung about its door's
 * pivot by the door's hinge rotation, then leaned about the board bone's pivot by the bone's
 * rotation. face, label and foot all go through place, while cubby skips the swing and only leans.
 * The two quaternions are scratch state reused on every call, so one instance is not meant to be
 * shared across threads.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.math.abs
import org.joml.Quaternionf
import org.joml.Vector3f

class AdventBoardShape(val doors: List<AdventDoorShape>, val board: PropBone?, val shape: GiftShape) {
    private val spin = Quaternionf()
    private val tilt = Quaternionf()

    /**
     * Finds the first door whose day matches. Returns null when none does, and when two doors
     * share a day only the earlier one in the list is found.
     */
    fun door(day: Int): AdventDoorShape? = doors.find { it.day == day }

    /** A door's front face, open `swing` degrees about its hinge. */
    fun face(door: AdventDoorShape, swing: Double): List<Vector3f> = List(CORNERS) { Vector3f() }.also { face(door, swing, it) }

    /**
     * [face] into `out` instead of a fresh set, corners in this order:
     * [minX,minY, maxX,minY, maxX,maxY, minX,maxY].
     */
    fun face(door: AdventDoorShape, swing: Double, out: List<Vector3f>) {
        // The out list needs at least four vectors, and each one is overwritten; a shorter list
        // throws an index error.
        place(door, swing, door.minX, door.minY, door.front, out[0])
        place(door, swing, door.maxX, door.minY, door.front, out[1])
        place(door, swing, door.maxX, door.maxY, door.front, out[2])
        place(door, swing, door.minX, door.maxY, door.front, out[3])
    }

    /** Three corners of a rectangle on a door's face, in the face's plane, so it tilts and opens with the door. */
    fun label(door: AdventDoorShape, rect: AdventRect, swing: Double, out: List<Vector3f>) {
        // The corners go in the order minX,maxY then maxX,maxY then minX,minY, so out needs at
        // least three vectors.
        place(door, swing, rect.minX, rect.maxY, rect.front, out[0])
        place(door, swing, rect.maxX, rect.maxY, rect.front, out[1])
        place(door, swing, rect.minX, rect.minY, rect.front, out[2])
    }

    /** The middle of a door's bottom edge, centred. */
    fun foot(door: AdventDoorShape, swing: Double): Vector3f = place(door, swing, (door.minX + door.maxX) / 2, door.minY, door.front, Vector3f())

    /**
     * Where a door's present waits once opened: the middle of the door, [CUBBY] past its back, tilted with
     * the board.
     */
    fun cubby(door: AdventDoorShape, out: Vector3f = Vector3f()): Vector3f =
        lean(out.set((door.minX + door.maxX) / 2, (door.minY + door.maxY) / 2, door.back + CUBBY))

    /** One corner of a door's plane: turn it about the hinge, then lean it by the board's tilt. */
    private fun place(door: AdventDoorShape, swing: Double, x: Float, y: Float, z: Float, out: Vector3f): Vector3f {
        out.set(x, y, z)
        // A zero swing skips the pivot round trip, but the point is still leaned by the board.
        if (swing != 0.0) {
            // Rotating about the pivot means shifting it to the origin, rotating, then shifting
            // back. For example, with the pivot at x=0, a LEFT swing of 90 takes (8,0,0) to
            // (0,0,-8).
            out.sub(door.pivot)
            door.hinge.turn(swing, spin).transform(out)
            out.add(door.pivot)
        }
        return lean(out)
    }

    /**
     * A point's place on the leaning board: turned about the board bone's pivot by the bone's rotation, in
     * degrees. A board without rotation leaves the point as it is.
     */
    private fun lean(at: Vector3f): Vector3f {
        val bone = board ?: return at
        val t = bone.rotation
        // A rotation under STILL degrees on every axis counts as none, so a resting board returns
        // the point untouched.
        if (abs(t.x) < STILL && abs(t.y) < STILL && abs(t.z) < STILL) return at
        at.sub(bone.pivot)
        // The angles are given in radians. The x and z angles are negated while y is kept, so a
        // bone rotation of (10,0,0) degrees turns the point by -10 degrees about x.
        tilt.rotationZYX(-radians(t.z), radians(t.y), -radians(t.x)).transform(at)
        return at.add(bone.pivot)
    }

    private fun radians(degrees: Float): Float = Math.toRadians(degrees.toDouble()).toFloat()

    companion object {
        /** Four corners to every face. */
        const val CORNERS = 4

        private const val STILL = 0.0001f

        /** How far a present sits past its door's back. */
        private const val CUBBY = 2f
    }
}
