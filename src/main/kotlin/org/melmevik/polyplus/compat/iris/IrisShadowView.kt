/*
 * Hands out Iris's shadow-pass model-view matrix only while shadows are being rendered, and null
 * at every other time.
 */
package org.melmevik.polyplus.compat.iris

import net.irisshaders.iris.shadows.ShadowRenderer
import net.irisshaders.iris.shadows.ShadowRenderingState

import org.joml.Matrix4f

/**
 * The model-view matrix of Iris's shadow pass.
 */
object IrisShadowView {
    /** The model the current shadow view draws under, or `null` outside one. */
    fun modelView(): Matrix4f? {
        if (!ShadowRenderingState.areShadowsCurrentlyBeingRendered()) return null
        return ShadowRenderer.MODELVIEW
    }
}
