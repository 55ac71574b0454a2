// Stand-in for the game's compiled pipeline front (renderpearl; host library, not rebuilt; no GPU here):
// what a device hands back from a compile, holding the backend's pipeline.
package com.mojang.renderpearl.frontend

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline

class FrontendRenderPipeline(private val backend: Any) : CompiledRenderPipeline {
    override var isClosed = false
        private set

    fun backendRenderPipeline(): Any = backend

    override fun close() {
        isClosed = true
    }
}
