package org.melmevik.polyplus.client.gui.marketplace

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import org.melmevik.polyplus.client.bedrock.playback.AnimationSampler
import org.melmevik.polyplus.client.bedrock.render.BedrockBoneRenderer
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.network.http.responses.BodySlot

// Number of evenly spaced animation steps sampled.
private const val FLAP_SAMPLES = 24

// Minimum reach on either side, whatever the cosmetics do.
private const val BODY_REACH = 8f / 16f

// Visits every quad vertex of a bone and its children, transformed into model space.
private fun walkBone(bone: BedrockBoneRenderer, parent: Matrix4f, visit: (Vector3f) -> Unit) {
    // Copy the parent so sibling bones start from the same transform. Bone offsets are in
    // sixteenths of a block.
    val matrix = Matrix4f(parent)
        .translate(bone.x / 16f, bone.y / 16f, bone.z / 16f)
        .rotate(Quaternionf().rotationZYX(bone.zRot, bone.yRot, bone.xRot))
        .scale(bone.xScale, bone.yScale, bone.zScale)

    for (quad in bone.mesh.quads) {
        for (vertex in arrayOf(quad.v0, quad.v1, quad.v2, quad.v3)) {
            // A fresh vector per vertex; sixteenths become blocks, in the bone's space.
            visit(matrix.transformPosition(Vector3f(vertex.x, vertex.y, vertex.z).div(16f)))
        }
    }
    for (child in bone.children) walkBone(child, matrix, visit)
}

private fun visitPose(cosmetic: AttachedCosmetic, step: Int, visit: (Vector3f) -> Unit) {
    // Clear any earlier pose so this step's sample does not stack on it.
    cosmetic.model.resetPose()
    cosmetic.animation?.let { anim ->
        // Sample the animation at an even fraction of its length.
        val tick = anim.lengthTicks * step / FLAP_SAMPLES
        cosmetic.model.applyPose(AnimationSampler.sample(anim, tick), strength = 1f)
    }

    val root = Matrix4f().scale(cosmetic.scale)
    for (attachment in cosmetic.model.attachments) walkBone(attachment.rootBone, root, visit)

    // Leave the model at rest for whoever draws it next.
    cosmetic.model.resetPose()
}

// For each sampled step, how far the shown cosmetics reach to either side when viewed at
// [yawDeg], never less than BODY_REACH; returns the sample with the median span.
fun typicalReach(worn: List<AttachedCosmetic>, yawDeg: Float): SideReach {
    // Points are projected onto the horizontal axis at this yaw; at yaw 0 that is +x.
    val rad = Math.toRadians(yawDeg.toDouble()).toFloat()
    val cx = kotlin.math.cos(rad)
    val cz = kotlin.math.sin(rad)

    val shown = worn.filter { it.slot != BodySlot.Aura }
    return (0 until FLAP_SAMPLES)
        .map { step ->
            var ahead = BODY_REACH
            var behind = BODY_REACH
            for (cosmetic in shown) {
                visitPose(cosmetic, step) { v ->
                    val s = v.x * cx + v.z * cz
                    ahead = maxOf(ahead, s)
                    behind = maxOf(behind, -s)
                }
            }
            SideReach(ahead, behind)
        }
        // Median sample by span.
        .sortedBy { it.span }[FLAP_SAMPLES / 2]
}
