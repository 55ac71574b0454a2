// Stand-in for the game's depth state (renderpearl; host library, not rebuilt): how a pipeline tests
// depth and whether it writes it.
package com.mojang.renderpearl.api.pipeline

data class DepthStencilState(val depthTest: CompareOp, val writeDepth: Boolean)
