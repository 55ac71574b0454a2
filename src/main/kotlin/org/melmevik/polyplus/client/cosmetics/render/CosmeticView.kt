/*
 * Tracks which matrix a cosmetic layer pose must be mapped back through for the entity being
 * drawn. Callers bracket an entity with enterEntity and exitEntity; between them layerPose uses
 * the cached inverse base pose, otherwise it inverts the Iris shadow model-view when Iris is
 * loaded. Results land in shared scratch matrices, so each returned matrix is overwritten by the
 * next call.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.fabricmc.loader.api.FabricLoader
import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.melmevik.polyplus.compat.iris.IrisShadowView

/**
 * Coordinate reference for cosmetic layer poses.
 *
 * [rebased] says the entity's base pose is not the identity, so layer poses are mapped back through its
 * inverse; otherwise [unshadow] undoes Iris's shadow-view transform.
 */
object CosmeticView {
    private val inverse = Matrix4f()
    private val unbased = Matrix4f()
    private val unshadowed = Matrix4f()
    private val shadowInverse = Matrix4f()
    private val iris by lazy { FabricLoader.getInstance().isModLoaded("iris") }
    private var shadowViewBroken = false

    /** Whether the pose being emitted now is relative to the entity's base pose (see object doc). */
    var rebased = false
        private set

    @JvmStatic
    fun enterEntity(base: Matrix4f) {
        // The inverse is computed once per entity here and reused by every layerPose call until
        // exitEntity clears rebased.
        rebased = (base.properties() and (Matrix4fc.PROPERTY_IDENTITY.toInt())) == 0
        if (rebased) base.invert(inverse)
    }

    @JvmStatic
    fun exitEntity() {
        rebased = false
    }

    /** Maps layer poses back through the inverse base pose (see object doc), else undoes Iris's
     *  shadow-view transform. */
    fun layerPose(pose: Matrix4f): Matrix4f =
        if (rebased) inverse.mul(pose, unbased) else unshadow(pose)

    /** Maps a pose emitted under an Iris shadow view back through that view's inverse. Identity when no
     *  shadow view is available. */
    fun unshadow(pose: Matrix4f): Matrix4f {
        val shadow = shadowView() ?: return pose
        // The shadow view is inverted on each call rather than cached, so the result always
        // follows the current view.
        shadow.invert(shadowInverse)
        return shadowInverse.mul(pose, unshadowed)
    }

    private fun shadowView(): Matrix4f? {
        if (!iris || shadowViewBroken) return null
        // Iris is a soft dependency: a LinkageError disables the lookup for the rest of the session.
        return try {
            IrisShadowView.modelView()
        } catch (error: LinkageError) {
            shadowViewBroken = true
            null
        }
    }
}
