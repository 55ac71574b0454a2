// Stand-in for Iris's public API (an outside mod, not served; no renderer): its revision, and whether a
// shader pack is in use (one is loaded, see Iris.loadedPack) and its shadow pass is drawing.
package net.irisshaders.iris.api.v0

import net.irisshaders.iris.Iris
import net.irisshaders.iris.shadows.ShadowRenderingState

class IrisApi private constructor() {
    val minorApiRevision: Int = 6

    val isShaderPackInUse: Boolean get() = Iris.loadedPack != null

    val isRenderingShadowPass: Boolean get() = ShadowRenderingState.areShadowsCurrentlyBeingRendered()

    companion object {
        private val INSTANCE = IrisApi()

        @JvmStatic
        fun getInstance(): IrisApi = INSTANCE
    }
}
