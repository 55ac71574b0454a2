// Stand-in for Iris's shadow pass state (an outside mod, not served; no renderer: no shadow pass runs).
package net.irisshaders.iris.shadows

object ShadowRenderingState {
    @JvmStatic
    fun areShadowsCurrentlyBeingRendered(): Boolean = ShadowRenderer.ACTIVE
}
