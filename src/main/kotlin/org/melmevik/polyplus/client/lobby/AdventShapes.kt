/*
 * Builds an AdventBoardShape from a prop's geometry. GiftShapes supplies the board's gift shape.
 * Each layout entry that names an existing bone becomes a door, measured from that bone's largest
 * X-Y cube, and the doors are sorted by day. Each door's label and note rectangles come from
 * marker bones named by AdventMarkers, and the label falls back to the panel's own rectangle. A
 * null result means there was no gift shape or no measurable door.
 */
package org.melmevik.polyplus.client.lobby

import org.joml.Vector3f

/**
 * Measures the calendar's doors, labels and notes from a prop's geometry.
 */
internal object AdventShapes {
    private const val BOARD = "board"

    fun of(
        geometry: PropGeometry,
        layout: Map<String, Int>,
        paint: AdventPaint? = null,
    ): AdventBoardShape? {
        // If GiftShapes returns null, the whole board is rejected before any doors are measured.
        val gift = GiftShapes.of(geometry, 1.0, "", BOARD) ?: return null
        // Entries whose bone is missing or has no cubes are dropped silently. Duplicate days
        // survive, and the stable sort keeps their relative order.
        val doors = layout.mapNotNull { (name, day) ->
            val bone = geometry.bones[name] ?: return@mapNotNull null
            door(geometry, bone, day, paint)
        }
        if (doors.isEmpty()) return null
        return AdventBoardShape(doors.sortedBy { it.day }, geometry.bones[BOARD], gift)
    }

    private fun door(geo: PropGeometry, bone: PropBone, day: Int, paint: AdventPaint?): AdventDoorShape? {
        // The door panel is the cube with the largest X-Y area on its bone.
        val lid = bone.cubes.maxByOrNull { kotlin.math.abs(it.size.x * it.size.y) } ?: return null
        // Min and max are taken on every axis because a cube's size may be negative. Example:
        // origin x 2 and size x -4 give minX -2 and maxX 2, and the smaller Z becomes the front.
        val minX = minOf(lid.origin.x, lid.origin.x + lid.size.x)
        val maxX = maxOf(lid.origin.x, lid.origin.x + lid.size.x)
        val minY = minOf(lid.origin.y, lid.origin.y + lid.size.y)
        val maxY = maxOf(lid.origin.y, lid.origin.y + lid.size.y)
        val minZ = minOf(lid.origin.z, lid.origin.z + lid.size.z)
        val maxZ = maxOf(lid.origin.z, lid.origin.z + lid.size.z)
        // Ink is picked against the texture under the panel's north face; without
        // a face or paint it falls back to a fixed cream.
        val face = lid.north
        val ink = if (face != null && paint != null)
            // The face's UV origin and size go straight into luminance, which orders the box
            // itself, so negative UV sizes are fine.
            AdventInk.on(paint.luminance(face.uv.x, face.uv.y, face.size.x, face.size.y))
        else -2852
        return AdventDoorShape(
            bone = bone.name,
            day = day,
            pivot = Vector3f(bone.pivot),
            minX = minX,
            maxX = maxX,
            minY = minY,
            maxY = maxY,
            front = minZ,
            back = maxZ,
            ink = ink,
            label = geo.bones[AdventMarkers.label(bone.name)]?.let { rect(it) }
                ?: AdventRect(minX, maxX, minY, maxY, front = minZ),
            note = geo.bones[AdventMarkers.note(bone.name)]?.let { rect(it) },
        )
    }

    /**
     * Returns null for a marker bone with no cubes, so the label then falls back to the door
     * rectangle and the note stays null.
     */
    private fun rect(bone: PropBone): AdventRect? {
        val cube = bone.cubes.maxByOrNull { kotlin.math.abs(it.size.x * it.size.y) } ?: return null
        return AdventRect(
            minOf(cube.origin.x, cube.origin.x + cube.size.x),
            maxOf(cube.origin.x, cube.origin.x + cube.size.x),
            minOf(cube.origin.y, cube.origin.y + cube.size.y),
            maxOf(cube.origin.y, cube.origin.y + cube.size.y),
            front = minOf(cube.origin.z, cube.origin.z + cube.size.z),
        )
    }
}
