package org.melmevik.polyplus.client.gui.marketplace

import kotlin.math.cos
import kotlin.math.sin
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.melmevik.polyplus.client.bedrock.playback.AnimationSampler
import org.melmevik.polyplus.client.bedrock.render.BedrockBoneRenderer
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/** Poses sampled per animation cycle. */
private const val FLAP_SAMPLES: Int = 24

/** Minimum reach on either side, however still the items. */
private const val BODY_REACH: Float = 0.5f

/** Visits every vertex of [bone] and its children, transformed by [parent] and the bone's own pose. */
private fun walkBone(bone: BedrockBoneRenderer, parent: Matrix4f, visit: (Vector3f) -> Unit) {
    val mat = Matrix4f(parent)
        .translate(bone.x / 16f, bone.y / 16f, bone.z / 16f)
        .rotate(Quaternionf().rotationZYX(bone.zRot, bone.yRot, bone.xRot))
        .scale(bone.xScale, bone.yScale, bone.zScale)

    for (quad in bone.mesh.quads) {
        // Mesh and bone offsets are in sixteenths; dividing by 16 brings both to body-space units.
        for (v in listOf(quad.v0, quad.v1, quad.v2, quad.v3)) visit(mat.transformPosition(Vector3f(v.x, v.y, v.z).div(16f)))
    }
    for (child in bone.children) walkBone(child, mat, visit)
}

/** Poses [cs] at one step of its clip and visits every posed vertex in body space. */
private fun visitPose(cs: AttachedCosmetic, step: Int, visit: (Vector3f) -> Unit) {
    val m = cs.model
    // Starts from the rest pose so each step is sampled fresh, not on top of the previous one.
    m.resetPose()
    cs.animation?.let { anim ->
        m.applyPose(AnimationSampler.sample(anim, anim.lengthTicks * step / FLAP_SAMPLES), weight = 1f)
    }
    val base = Matrix4f().scale(cs.scale)
    for (attachment in m.attachments) walkBone(attachment.rootBone, base, visit)
    // Reset again so the model is not left in a sampled pose afterwards.
    m.resetPose()
}

/**
 * The reach that survives ordinary movement of this lineup.
 *
 * The worn items (auras excluded) are posed at evenly spaced steps of their clips, and each step
 * records how far any part reaches to either side. The median of those samples by span is returned
 * rather than the maximum swing.
 */
fun typicalReach(worn: List<AttachedCosmetic>, yawDeg: Float): SideReach {
    val yaw = Math.toRadians(yawDeg.toDouble()).toFloat()
    val cx = cos(yaw)
    val cz = sin(yaw)
    val visible = worn.filter { it.slot != BodySlot.Aura }

    // Both sides start at BODY_REACH, so reach never falls below it however still the items are.
    val reaches = (0 until FLAP_SAMPLES).map { step ->
        var left = BODY_REACH
        var right = BODY_REACH
        for (cs in visible) {
            visitPose(cs, step) { p ->
                val across = p.x * cx + p.z * cz
                left = maxOf(left, across)
                right = maxOf(right, -across)
            }
        }
        SideReach(left, right)
    }

    val sorted = reaches.sortedBy { it.span }
    // With 24 samples this is the upper middle entry, so a single extreme swing cannot set the
    // reach.
    return sorted[12]
}
