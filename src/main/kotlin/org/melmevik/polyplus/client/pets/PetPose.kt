/*
 * Builds 3x4 row-major affine matrices that place pets relative to an origin and attach them to an
 * owner's body. Rotation is held in indices 0–2, 4–6 and 8–10, and translation in 3, 7 and 11.
 * body produces the owner's whole-body frame. shoulder chains that frame with either a posed part
 * from a caller-supplied parts array (through posed and part) or a vanilla swing and crouch joint,
 * then lifts to the attach point. The role helpers blend a pet's translation toward a
 * leader-relative spot, and all intermediate products pass through object-level scratch buffers,
 * so shoulder must not run concurrently with itself.
 */
package org.melmevik.polyplus.client.pets

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pose and placement math. Everything here is allocation free; results are written into buffers
 * supplied by the caller.
 */
object PetPose {

    /**
     * The rotation is a yaw about Y composed with a pitch about X, so column 0 is (cos, 0, sin) of
     * the yaw. Every rotation entry is scaled by k, while the translation is left unscaled. With
     * yaw and pitch at 0 and k = 1/16, the result is a 1/16 diagonal at (dx, dy, dz).
     */
    fun root(out: FloatArray, dx: Float, dy: Float, dz: Float, yawRadians: Float, pitchRadians: Float, k: Float) {
        val c = cos(yawRadians)
        val s = sin(yawRadians)
        val cp = cos(pitchRadians)
        val sp = sin(pitchRadians)
        out[0] = c * k
        out[1] = -s * sp * k
        out[2] = -s * cp * k
        out[3] = dx
        out[4] = 0f
        out[5] = cp * k
        out[6] = -sp * k
        out[7] = dy
        out[8] = s * k
        out[9] = c * sp * k
        out[10] = c * cp * k
        out[11] = dz
    }

    /**
     * The current role anchor relative to the origin, written into [out] as x, y, z and yaw.
     */
    fun roleAnchor(out: FloatArray, anchorX: Double, anchorY: Double, anchorZ: Double, anchorYaw: Float, originX: Double, originY: Double, originZ: Double) {
        // Subtracting in Double before converting keeps precision when world coordinates are large
        // and the offsets are small.
        out[0] = (anchorX - originX).toFloat()
        out[1] = (anchorY - originY).toFloat()
        out[2] = (anchorZ - originZ).toFloat()
        out[3] = anchorYaw
    }

    /**
     * With startDelay 0.1 and age 0.17, roleWeight is 0.07 / 0.14 = 0.5. fadeWeight reaches 0 once
     * 0.14 s have passed since stop.
     */
    private const val ROLE_BLEND_SECONDS = 0.14f

    /**
     * Blend-in weight of one role driver: 0 before it starts, 1 once blended in.
     */
    fun roleWeight(role: PetSharedRole, age: Float): Float =
        ((age - role.startDelay) / ROLE_BLEND_SECONDS).toFloat().coerceIn(0f, 1f)

    /** Outgoing weight of a leader that has just stopped mid ramp, so its pull fades instead of snapping. */
    fun fadeWeight(base: Float, stop: Double, clock: Double): Float {
        // The negated test also returns 0 when base is NaN.
        if (!(base > 0f)) return 0f
        // For example, with base 0.8 and clock 0.07 s past stop, fade is 0.5 and the result is
        // 0.4.
        val fade = 1.0 - (clock - stop) / ROLE_BLEND_SECONDS
        // A clock earlier than stop gives a fade above 1, which is clamped so the weight stays at
        // base.
        return if (fade > 0.0) base * minOf(fade, 1.0).toFloat() else 0f
    }

    /**
     * Moves the translation at [at] toward this pet's [PetSharedRole] placement off its leader, weighted
     * by the blend-in and rotated into the leader's current yaw.
     */
    fun placeRole(out: FloatArray, at: Int, role: PetSharedRole, age: Float, anchor: FloatArray) {
        val weight = roleWeight(role, age)
        // A zero or NaN weight leaves the matrix untouched.
        if (!(weight > 0f)) return
        // anchor[3] is the yaw in degrees, as roleAnchor writes it.
        val radians = Math.toRadians(anchor[3].toDouble())
        val s = sin(radians)
        val c = cos(radians)
        // The offset is rotated in the horizontal plane. At a yaw of 90, offset (1, 0, 0) lands at
        // anchor + (0, 0, 1).
        val x = anchor[0] + role.offsetX * c - role.offsetZ * s
        val y = anchor[1] + role.offsetY
        val z = anchor[2] + role.offsetX * s + role.offsetZ * c
        // at is the start of a 12-float matrix, and only its translation moves. A weight of 1
        // snaps to the target, and 0.5 moves halfway.
        out[at + 3] += ((x - out[at + 3]) * weight).toFloat()
        out[at + 7] += ((y - out[at + 7]) * weight).toFloat()
        out[at + 11] += ((z - out[at + 11]) * weight).toFloat()
    }

    /**
     * Sleep yaw from the block step: +z gives 90 and -z 270; with no z step, +x gives 180 and anything
     * else 0.
     */
    fun sleepYaw(stepX: Int, stepZ: Int): Float = when {
        stepZ > 0 -> 90f
        stepZ < 0 -> 270f
        stepX > 0 -> 180f
        else -> 0f
    }

    /**
     * Signed turn from the horizontal view direction to the horizontal move direction; 0 when either
     * is zero.
     */
    fun glideYaw(viewX: Double, viewZ: Double, moveX: Double, moveZ: Double): Float {
        // These are squared lengths; either one being zero means there is no direction to compare.
        val move = moveX * moveX + moveZ * moveZ
        val view = viewX * viewX + viewZ * viewZ
        if (move > 0.0 && view > 0.0) {
            // along is the cosine between the two directions, while across stays unnormalized
            // because only its sign is used.
            val along = (moveX * viewX + moveZ * viewZ) / sqrt(move * view)
            val across = moveX * viewZ - moveZ * viewX
            // Always folds. View (0, 1) with move (-1, -1) gives along ≈ -0.707, which folds to
            // acos(0.707) = π/4, and across = -1, so the result is -π/4 radians.
            return glideTurn(along, across, true)
        }
        return 0f
    }

    /**
     * The glide turn angle from the normalized dot product `along` and the cross product `across`, signed
     * by `across`. With [folds] the turn is capped at 90 degrees.
     */
    fun glideTurn(along: Double, across: Double, folds: Boolean): Float {
        // Folding takes the absolute cosine, so moving straight backward turns by 0, as forward
        // does. minOf guards against rounding above 1.
        val angle = if (folds) acos(minOf(1.0, kotlin.math.abs(along))) else acos(along.coerceIn(-1.0, 1.0))
        // The result is in radians, and an across of exactly 0 gives sign 0, hence a 0 turn.
        return (sign(across) * angle).toFloat()
    }

    /**
     * Whole-body matrix of [owner] at the given offset: sleep turn and bed shift, or body yaw, lean and
     * swim shift, with the rotation scaled from model pixels to blocks.
     */
    fun body(out: FloatArray, owner: PetOwner, dx: Float, dy: Float, dz: Float) {
        identity(out)
        out[3] = dx
        out[7] = dy
        out[11] = dz
        // A NaN sleepYaw selects the awake branch.
        if (!owner.sleepYaw.isNaN()) {
            // The bed shift is added to the translation before any turn, so it is not rotated.
            out[3] += owner.sleepShiftX; out[7] += owner.sleepShiftY; out[11] += owner.sleepShiftZ
            // Each turn post-multiplies, so it spins about the axes already turned by the previous
            // one.
            turnY(out, radians(owner.sleepYaw))
            turnZ(out, radians(90f))
            turnY(out, radians(90f))
        } else {
            turnY(out, -radians(owner.renderBodyYaw))
            if (owner.leanPitch != 0f) turnX(out, -radians(owner.leanPitch))
            // leanYaw is used as radians directly, while leanPitch is converted from degrees.
            if (owner.leanYaw != 0f) turnY(out, owner.leanYaw)
            // lift moves the translation along the turned local axes.
            if (owner.swimShift) lift(out, 0f, SWIM_DROP, SWIM_BACK)
        }
        // Only the rotation is divided, so a vector passed through the matrix is read as pixels.
        // For example, a point 16 pixels up maps to 1 block, while the translation stays in the
        // caller's units.
        for (row in 0..2) {
            val r = row * 4
            out[r] /= PIXELS_PER_BLOCK
            out[r + 1] /= PIXELS_PER_BLOCK
            out[r + 2] /= PIXELS_PER_BLOCK
        }
    }

    /** The anchor a mount actually attaches to, with the owner's handedness applied to a null request. */
    fun shoulderAnchor(anchor: String?, owner: PetOwner): String = anchor ?: if (owner.leftHanded) LEFT_ARM else RIGHT_ARM

    /**
     * Matrix of the anchored part of [owner], written into [out]: taken from the posed [parts] when they
     * are given and know the anchor, otherwise from the vanilla swing and crouch pose.
     */
    fun shoulder(out: FloatArray, owner: PetOwner, anchor: String?, dx: Float, dy: Float, dz: Float, scale: Float, parts: FloatArray? = null) {
        // c is a 0/1 factor that zeroes every crouch term when the owner is not crouching.
        val crouching = owner.flag(0)
        val c = if (crouching) 1f else 0f
        body(base, owner, dx, dy, dz)
        // Column 1 is the body's up axis, already divided by 16, so crouching moves the frame 2
        // pixels (0.125 block) down along it.
        base[3] += base[1] * -CROUCH_RENDER_DROP * c
        base[7] += base[5] * -CROUCH_RENDER_DROP * c
        base[11] += base[9] * -CROUCH_RENDER_DROP * c
        // posed writes bone only when it returns true; otherwise the vanilla pose below fills
        // bone.
        if (parts != null && posed(bone, parts, anchor)) {
            mul(base, bone, scratch)
            scale(scratch, scale, out)
            return
        }

        // Arms use phases swing and swing + π, so they swing opposite each other, and each leg is
        // in phase with the opposite arm.
        val swing = owner.limbSwing * LIMB_FREQUENCY
        val amount = owner.limbAmount
        when (anchor) {
            "head" -> joint(bone, 0f, NECK, 0f, 0f, -CROUCH_HEAD_DROP * c, 0f, -radians(PetSimulation.wrapDegrees(owner.renderHeadYaw - owner.renderBodyYaw)), radians(owner.renderPitch))
            "body" -> joint(bone, 0f, NECK, 0f, 0f, -CROUCH_BODY_DROP * c, 0f, 0f, CROUCH_BODY_LEAN * c)
            "hat" -> joint(bone, 0f, NECK, 0f, 0f, -CROUCH_HEAD_DROP * c, 0f, -radians(PetSimulation.wrapDegrees(owner.renderHeadYaw - owner.renderBodyYaw)), radians(owner.renderPitch))
            RIGHT_ARM -> joint(bone, -ARM_SIDE, SHOULDER, 0f, 0f, -CROUCH_BODY_DROP * c, 0f, 0f, cos(swing + PI.toFloat()) * amount + CROUCH_ARM_LEAN * c)
            LEFT_ARM -> joint(bone, ARM_SIDE, SHOULDER, 0f, 0f, -CROUCH_BODY_DROP * c, 0f, 0f, cos(swing) * amount + CROUCH_ARM_LEAN * c)
            "rightLeg" -> joint(bone, -LEG_SIDE, HIP, 0f, 0f, -CROUCH_LEG_DROP * c, -CROUCH_LEG_BACK * c, 0f, cos(swing) * LEG_SWING * amount)
            "leftLeg" -> joint(bone, LEG_SIDE, HIP, 0f, 0f, -CROUCH_LEG_DROP * c, -CROUCH_LEG_BACK * c, 0f, cos(swing + PI.toFloat()) * LEG_SWING * amount)
            else -> identity(bone)
        }
        // The lift runs in the joint's rotated frame, so the attach point follows the head or limb
        // as it turns.
        when (anchor) {
            "hat" -> lift(bone, 0f, NECK + HEAD_TOP, 0f)
            "head" -> lift(bone, 0f, NECK + HEAD_TOP, 0f)
            RIGHT_ARM -> lift(bone, -(ARM_SIDE + ARM_OUTER), SHOULDER + ARM_TOP, 0f)
            LEFT_ARM -> lift(bone, ARM_SIDE + ARM_OUTER, SHOULDER + ARM_TOP, 0f)
            "body" -> lift(bone, 0f, NECK, 0f)
            else -> {}
        }
        // The bone sits inside the body frame. scale then resizes only the rotation, which leaves
        // the attach point where it is.
        mul(base, bone, scratch)
        scale(scratch, scale, out)
    }

    /**
     * Converts the posed part for [anchor] from [parts] into a flipped model space matrix in [out],
     * positioned at the part's anchor point. False for an unknown anchor.
     */
    private fun posed(out: FloatArray, parts: FloatArray, anchor: String?): Boolean {
        // parts holds 9 floats per part, in index order, so it needs (index + 1) * 9 entries. The
        // hat needs all 72.
        val index = when (anchor) {
            "root" -> 0
            "head" -> 1
            "body" -> 2
            RIGHT_ARM -> 3
            LEFT_ARM -> 4
            "rightLeg" -> 5
            "leftLeg" -> 6
            "hat" -> 7
            else -> return false
        }
        // lx and ly give the anchor point in the part's own unrotated space, in pixels.
        val lx: Float
        val ly: Float
        when (index) {
            0 -> { lx = 0f; ly = 24f }
            1, 7 -> { lx = 0f; ly = -8f }
            2 -> { lx = 0f; ly = 0f }
            3 -> { lx = -1f; ly = -2f }
            4 -> { lx = 1f; ly = -2f }
            5 -> { lx = 1.9f; ly = 12f }
            else -> { lx = -1.9f; ly = 12f }
        }
        // Every part is chained under the root part.
        part(rootPart, parts, 0)
        if (index == 0) rootPart.copyInto(modelPart) else {
            // The hat rides on the head, so it chains root, head and then its own part.
            if (index == 7) { part(limbPart, parts, 1); mul(rootPart, limbPart, scratch); part(limbPart, parts, index); mul(scratch, limbPart, modelPart) }
            else { part(limbPart, parts, index); mul(rootPart, limbPart, modelPart) }
        }
        // The anchor point is transformed through the chained part matrix.
        val mx = modelPart[0] * lx + modelPart[1] * ly + modelPart[3]
        val my = modelPart[4] * lx + modelPart[5] * ly + modelPart[7]
        val mz = modelPart[8] * lx + modelPart[9] * ly + modelPart[11]
        // The rotation is conjugated by diag(1, -1, -1), which negates entries that mix x with y
        // or z.
        for (row in 0..2) for (col in 0..2) out[row * 4 + col] = modelPart[row * 4 + col] * MODEL_FLIP[row] * MODEL_FLIP[col]
        // For example, with identity parts, the root anchor (0, 24) maps to (0, 0, 0) and the head
        // anchor (0, -8) maps to (0, 32, 0).
        out[3] = mx; out[7] = 24f - my; out[11] = -mz
        return true
    }

    private fun part(out: FloatArray, parts: FloatArray, index: Int) {
        // Each part's 9 floats are translation x, y, z, then rotation x, y, z in radians, then
        // scale x, y, z.
        val at = index * 9
        val cx = cos(parts[at + 3]); val sx = sin(parts[at + 3])
        val cy = cos(parts[at + 4]); val sy = sin(parts[at + 4])
        val cz = cos(parts[at + 5]); val sz = sin(parts[at + 5])
        val kx = parts[at + 6]; val ky = parts[at + 7]; val kz = parts[at + 8]
        // The rotation is Rz·Ry·Rx with the columns multiplied by the per-axis scales, so a vector
        // is rotated about X first.
        out[0] = cz * cy * kx; out[1] = (cz * sy * sx - sz * cx) * ky; out[2] = (cz * sy * cx + sz * sx) * kz
        out[3] = parts[at]; out[4] = sz * cy * kx; out[5] = (sz * sy * sx + cz * cx) * ky
        out[6] = (sz * sy * cx - cz * sx) * kz; out[7] = parts[at + 1]; out[8] = -sy * kx
        out[9] = cy * sx * ky; out[10] = cy * cx * kz; out[11] = parts[at + 2]
    }

    /** Yaw then pitch rotation about a model space pivot plus a model space offset, in [out]. */
    private fun joint(out: FloatArray, px: Float, py: Float, pz: Float, ox: Float, oy: Float, oz: Float, yaw: Float, pitch: Float) {
        // The rotation is Ry(yaw)·Rx(pitch).
        val cy = cos(yaw); val sy = sin(yaw); val cp = cos(pitch); val sp = sin(pitch)
        out[0] = cy; out[1] = sy * sp; out[2] = sy * cp
        out[4] = 0f; out[5] = cp; out[6] = -sp
        out[8] = -sy; out[9] = cy * sp; out[10] = cy * cp
        // The translation is p + o - R·p, so the pivot maps to pivot plus offset. With both angles
        // at 0, the translation is just the offset.
        out[3] = px + ox - (out[0] * px + out[1] * py + out[2] * pz)
        out[7] = py + oy - (out[4] * px + out[5] * py + out[6] * pz)
        out[11] = pz + oz - (out[8] * px + out[9] * py + out[10] * pz)
    }

    // Player model geometry and vanilla pose amounts, in model pixels and radians.
    private const val PIXELS_PER_BLOCK = 16f
    private const val CROUCH_RENDER_DROP = 2f
    private const val CROUCH_BODY_DROP = 3.2f
    private const val CROUCH_HEAD_DROP = 4.2f
    private const val CROUCH_LEG_DROP = 0.2f
    private const val CROUCH_LEG_BACK = 4f
    private const val CROUCH_BODY_LEAN = 0.5f
    private const val CROUCH_ARM_LEAN = 0.4f
    /**
     * This is radians of swing phase per unit of limbSwing.
     */
    private const val LIMB_FREQUENCY = 0.6662f
    private const val LEG_SWING = 1.4f
    private const val NECK = 24f
    private const val SHOULDER = 22f
    private const val ARM_SIDE = 5f
    private const val HIP = 12f
    private const val LEG_SIDE = 1.9f
    private const val HEAD_TOP = 8f
    private const val ARM_TOP = 2f
    private const val ARM_OUTER = 1f
    private const val MODEL_TOP = 24f
    private const val SLEEP_ROLL = 90f
    private const val SLEEP_TURN = 90f
    private const val SWIM_DROP = -1f
    private const val SWIM_BACK = -0.3f

    /**
     * The string is the anchor key and also the default mount for a right-handed owner.
     */
    const val RIGHT_ARM = "rightArm"

    const val LEFT_ARM = "leftArm"

    // Whether the glide turn folds onto the forward hemisphere.
    private const val VANILLA_FOLDS_GLIDE = true

    // Axis signs that flip posed part space into bone space.
    private val MODEL_FLIP = floatArrayOf(1f, -1f, -1f)

    // Shared scratch buffers; each product is consumed before the next one is computed.
    private val bone = FloatArray(12)
    private val base = FloatArray(12)
    private val scratch = FloatArray(12)
    private val rootPart = FloatArray(12)
    private val limbPart = FloatArray(12)
    private val modelPart = FloatArray(12)

    private fun radians(degrees: Float): Float = Math.toRadians(degrees.toDouble()).toFloat()

    /**
     * turnX, turnY and turnZ each post-multiply m by a rotation about a local axis, changing only
     * the rotation columns.
     */
    private fun turnX(m: FloatArray, angle: Float) {
        val c = cos(angle); val s = sin(angle)
        for (row in 0..2) { val r = row * 4; val y = m[r + 1]; val z = m[r + 2]
            m[r + 1] = y * c + z * s; m[r + 2] = z * c - y * s }
    }

    private fun turnY(m: FloatArray, angle: Float) {
        val c = cos(angle); val s = sin(angle)
        for (row in 0..2) { val r = row * 4; val x = m[r]; val z = m[r + 2]
            m[r] = x * c - z * s; m[r + 2] = x * s + z * c }
    }

    private fun turnZ(m: FloatArray, angle: Float) {
        val c = cos(angle); val s = sin(angle)
        for (row in 0..2) { val r = row * 4; val x = m[r]; val y = m[r + 1]
            m[r] = x * c + y * s; m[r + 1] = y * c - x * s }
    }

    /**
     * The translation gains R·(x, y, z), which is the same as post-multiplying by a translation.
     */
    private fun lift(out: FloatArray, x: Float, y: Float, z: Float) {
        out[3] += out[0] * x + out[1] * y + out[2] * z
        out[7] += out[4] * x + out[5] * y + out[6] * z
        out[11] += out[8] * x + out[9] * y + out[10] * z
    }

    private fun identity(out: FloatArray) {
        out.fill(0f)
        out[0] = 1f; out[5] = 1f; out[10] = 1f
    }

    /**
     * out is written row by row while a and b are still being read, so it must be a different
     * array from both.
     */
    private fun mul(a: FloatArray, b: FloatArray, out: FloatArray) {
        for (row in 0..2) {
            val r = row * 4
            for (col in 0..2) out[r + col] = a[r] * b[col] + a[r + 1] * b[4 + col] + a[r + 2] * b[8 + col]
            out[r + 3] = a[r] * b[3] + a[r + 1] * b[7] + a[r + 2] * b[11] + a[r + 3]
        }
    }

    /**
     * Only the rotation is scaled; the translation is copied unchanged.
     */
    private fun scale(a: FloatArray, k: Float, out: FloatArray) {
        for (row in 0..2) {
            val r = row * 4
            out[r] = a[r] * k; out[r + 1] = a[r + 1] * k; out[r + 2] = a[r + 2] * k; out[r + 3] = a[r + 3]
        }
    }
}
