/*
 * Pairs label text and color with three corner points that are changed in place through set rather
 * than replaced.
 */
package org.melmevik.polyplus.client.lobby

/**
 * A text label placed in the 3D scene.
 */
class PropLabel(
    val text: String,
    val color: Int,
) {
    // World-space corners of the label quad.
    val topLeft = Vector3d()
    val topRight = Vector3d()
    val bottomLeft = Vector3d()

    class Vector3d { var x = 0.0; var y = 0.0; var z = 0.0; fun set(x: Double, y: Double, z: Double) { this.x = x; this.y = y; this.z = z } }
}
