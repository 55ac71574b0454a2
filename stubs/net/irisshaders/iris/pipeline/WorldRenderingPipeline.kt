// Stand-in for Iris's world rendering pipeline interface (an outside mod, not served).
package net.irisshaders.iris.pipeline

interface WorldRenderingPipeline {
    fun destroy()
}
