// Stand-in for the game's primitive topology (renderpearl; host library, not rebuilt): how vertices
// make shapes.
package com.mojang.renderpearl.api.pipeline

enum class PrimitiveTopology { POINTS, LINES, TRIANGLES, TRIANGLE_STRIP, QUADS }
