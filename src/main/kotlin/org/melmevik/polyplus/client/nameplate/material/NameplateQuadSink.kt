package org.melmevik.polyplus.client.nameplate.material

/**
 * Receives the quads of a shaded nameplate.
 */
interface NameplateQuadSink {
    /** Writes one quad from its corner positions and texture coordinates. */
    fun quad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float)
}
