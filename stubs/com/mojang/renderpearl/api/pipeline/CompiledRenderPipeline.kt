// Stand-in for the game's compiled render pipeline (renderpearl; host library, not rebuilt; no GPU
// here): a pipeline a device compiled, open until closed.
package com.mojang.renderpearl.api.pipeline

interface CompiledRenderPipeline : AutoCloseable {
    val isClosed: Boolean
}
