package org.melmevik.polyplus.client.lobby

import org.joml.Vector3f

/** One door: where its face is, where it hinges, and the rectangles drawn onto that face. */
class AdventDoorShape(
    val bone: String,
    val day: Int,
    /** The point the door turns about. */
    val pivot: Vector3f,
    val minX: Float, val maxX: Float,
    val minY: Float, val maxY: Float,
    /** The face's plane on z. */
    val front: Float,
    /** The back face's plane on z. */
    val back: Float,
    /** The door's ink colour, in 0xAARRGGBB. */
    val ink: Int = AdventInk.LIGHT,
    /** Where the day number lands on the face; the whole face unless given. */
    val label: AdventRect = AdventRect(minX, maxX, minY, maxY, front),
    /** Where the note sits, or null when there is none. */
    val note: AdventRect? = null,
) {
    /** Where the leaf opens, inferred once from where the pivot sits against the door's bounds. */
    val hinge: AdventHinge = AdventHinge.of(pivot, minX, maxX, minY, maxY)
}
