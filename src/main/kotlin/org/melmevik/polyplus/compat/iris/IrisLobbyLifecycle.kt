package org.melmevik.polyplus.compat.iris

import net.irisshaders.iris.pipeline.IrisRenderingPipeline

/**
 * Callbacks for the lobby's view of the Iris pipeline lifecycle: build, switch and release. Every method defaults to
 * a no-op.
 */
interface IrisLobbyLifecycle {
    /**
     * Pipeline construction is about to start.
     */
    fun beforeBuild() {}

    /**
     * The default bodies let an implementer override only the callbacks it needs.
     */
    fun built(pipeline: IrisRenderingPipeline) {}
    fun switched(lobby: Boolean) {}
    fun released(pipeline: IrisRenderingPipeline) {}
}
