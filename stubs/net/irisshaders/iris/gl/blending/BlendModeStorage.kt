// Stand-in for Iris's blend lock (an outside mod, not served; no GL here): whether a pack locked the blend
// mode, and putting the game's back.
package net.irisshaders.iris.gl.blending

object BlendModeStorage {
    @JvmStatic
    var blendLocked = false

    @JvmStatic
    fun isBlendLocked(): Boolean = blendLocked

    @JvmStatic
    fun restoreBlend() {
        blendLocked = false
    }
}
