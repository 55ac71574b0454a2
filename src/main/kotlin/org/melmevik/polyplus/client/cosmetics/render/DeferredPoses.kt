/*
 * Hands out reusable pose copies from a growing pool, and each copy stays valid only until reset
 * rewinds the counter and later copies overwrite it.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.mojang.blaze3d.vertex.PoseStack

object DeferredPoses {
    private val pool = ArrayList<PoseStack.Pose>(32)
    private var used = 0

    @JvmStatic
    fun copy(source: PoseStack.Pose): PoseStack.Pose {
        if (used == pool.size) pool.add(PoseStack.Pose())
        val pose = pool[used++]
        pose.set(source)
        return pose
    }

    @JvmStatic
    fun reset() {
        used = 0
    }
}
