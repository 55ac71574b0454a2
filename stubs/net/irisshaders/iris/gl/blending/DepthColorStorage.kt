// Stand-in for Iris's depth and colour write lock (an outside mod, not served; no GL here).
package net.irisshaders.iris.gl.blending

object DepthColorStorage {
    @JvmStatic
    var depthColorLocked = false

    @JvmStatic
    fun unlockDepthColor() {
        depthColorLocked = false
    }
}
