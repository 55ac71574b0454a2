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

private const val FLAP_SAMPLES = 24

private const val BODY_REACH = 0.5F

private fun walkBone(bone: BedrockBoneRenderer, parent: Matrix4f, visit: (Vector3f) -> Unit) {
	val matrix = Matrix4f(parent)
		.translate(bone.x / 16f, bone.y / 16f, bone.z / 16f)
		.rotate(Quaternionf().rotationZYX(bone.zRot, bone.yRot, bone.xRot))
		.scale(bone.xScale, bone.yScale, bone.zScale)
	for (quad in bone.mesh.quads) {
		for (v in arrayOf(quad.v0, quad.v1, quad.v2, quad.v3)) {
			visit(matrix.transformPosition(Vector3f(v.x, v.y, v.z).div(16f)))
		}
	}
	for (child in bone.children) walkBone(child, matrix, visit)
}

/**
 * Walks [cosmetic] at one animation sample, with the preview's own scale.
 */
private fun visitPose(cosmetic: AttachedCosmetic, step: Int, visit: (Vector3f) -> Unit) {
	// Resets first so an earlier sample's pose does not carry into this one, and again after so
	// the model is not left posed.
	cosmetic.model.resetPose()
	cosmetic.animation?.let {
		// Spreads the samples evenly over the clip; step 12 samples the point half way through
		// lengthTicks.
		cosmetic.model.applyPose(AnimationSampler.sample(it, it.lengthTicks * step / FLAP_SAMPLES), 1f)
	}
	val root = Matrix4f().scale(cosmetic.scale)
	for (attachment in cosmetic.model.attachments) walkBone(attachment.rootBone, root, visit)
	cosmetic.model.resetPose()
}

/**
 * The typical reach of [worn] cosmetics to the bare body's sides.
 *
 * Samples the animation [FLAP_SAMPLES] times and takes the median frame by
 * span rather than the envelope of all of them. Aura cosmetics are ignored.
 *
 * @param yawDeg the player model's render yaw, decomposing each model-space
 *   reach into its across-body and front-back components.
 */
fun typicalReach(worn: List<AttachedCosmetic>, yawDeg: Float): SideReach {
	val yaw = Math.toRadians(yawDeg.toDouble()).toFloat()
	val across = cos(yaw) // x component of the body's across unit vector
	val depth = sin(yaw)  // z component of the body's across unit vector
	val shown = worn.filter { it.slot != BodySlot.Aura }

	// Starting each side at BODY_REACH keeps the reach at least that of the bare body.
	val frames = (0 until FLAP_SAMPLES).map { step ->
		var left = BODY_REACH
		var right = BODY_REACH
		for (cosmetic in shown) {
			visitPose(cosmetic, step) {
				// Projects the point onto the body's across axis; positive values count toward
				// left, negative toward right.
				val side = it.x * across + it.z * depth
				left = maxOf(left, side)
				right = maxOf(right, -side)
			}
		}
		SideReach(left, right)
	}
	// Picks index 12 of the 24 frames sorted by span, a median, so one extreme flap frame does not
	// set the reach.
	return frames.sortedBy { it.span }[FLAP_SAMPLES / 2]
}
