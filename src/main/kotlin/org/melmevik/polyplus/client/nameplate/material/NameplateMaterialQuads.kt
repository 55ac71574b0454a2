/*
 * Turns one material of a draw list into textured quads passed to a sink and returns how many it
 * emitted. An unclipped material yields one quad. Otherwise each clip rectangle is intersected
 * with the material's rectangle, and the UVs are interpolated to match.
 */
package org.melmevik.polyplus.client.nameplate.material

import org.melmevik.polyplus.client.nameplate.render.NameplateDrawList

/**
 * Emits a bound material's quads, split by its clip rectangles when it has any.
 */
object NameplateMaterialQuads {
    @JvmStatic
    fun emit(list: NameplateDrawList, index: Int, dx: Float, dy: Float, sink: NameplateQuadSink): Int {
        val m = list.materials
        // Each material takes 13 ints.
        val at = index * 13
        val ax0 = m[at + 1]
        val ay0 = m[at + 2]
        val ax1 = m[at + 3]
        val ay1 = m[at + 4]

        val uv = list.materialUv
        val ut = index * 4
        val u0 = uv[ut]
        val v0 = uv[ut + 1]
        val u1 = uv[ut + 2]
        val v1 = uv[ut + 3]

        // Mirroring swaps u0 and u1, which flips the texture horizontally.
        val mirrored = m[at + 7] != 0
        val clipCount = m[at + 9]
        if (clipCount == 0) {
            if (mirrored) {
                sink.quad(ax0 + dx, ay0 + dy, ax1 + dx, ay1 + dy, u1, v0, u0, v1)
            } else {
                sink.quad(ax0 + dx, ay0 + dy, ax1 + dx, ay1 + dy, u0, v0, u1, v1)
            }
            return 1
        }

        // Each clipped sub-rect maps back to UVs proportionally to its position in the quad.
        val su = (u1 - u0) / (ax1 - ax0)
        val sv = (v1 - v0) / (ay1 - ay0)
        val clips = list.clips
        var drawn = 0
        var c = m[at + 8]
        for (k in 0 until clipCount) {
            val cx0 = maxOf(ax0, clips[c])
            val cy0 = maxOf(ay0, clips[c + 1])
            val cx1 = minOf(ax1, clips[c + 2])
            val cy1 = minOf(ay1, clips[c + 3])
            c += 4
            // Clip rects are compared before the dx, dy offset is added, and empty intersections
            // draw nothing, so the result can be 0.
            if (cx1 <= cx0 || cy1 <= cy0) continue
            // Example: ax 0..10 with u 0..1 gives su 0.1, so a clip over 2..5 gives left 0.2 and
            // right 0.5, or 0.8 and 0.5 when mirrored.
            val left = if (mirrored) u1 - (cx0 - ax0) * su else u0 + (cx0 - ax0) * su
            val right = if (mirrored) u1 - (cx1 - ax0) * su else u0 + (cx1 - ax0) * su
            sink.quad(cx0 + dx, cy0 + dy, cx1 + dx, cy1 + dy, left, v0 + (cy0 - ay0) * sv, right, v0 + (cy1 - ay0) * sv)
            drawn++
        }
        return drawn
    }
}
