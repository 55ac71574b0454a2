/*
 * Collects effect scenes queued each frame and draws them as textured quads, grouped by texture
 * and by alpha versus additive blending, then draws standalone moment models at their own world
 * positions. Scenes are queued with pending, and the queue is cleared by roll or when a
 * framebuffer finishes rendering. render first runs prepare so the wearer, first-person and moment
 * sources can queue their scenes. Each scene is computed for a frame, scanned once into the
 * present flags, then emitted batch by batch, sharing a one-cell light cache and scratch objects,
 * so draws must not overlap.
 */
package org.melmevik.polyplus.client.cosmetics.render

import com.mojang.blaze3d.vertex.PoseStack
import java.util.ArrayList
import kotlin.math.floor
import net.minecraft.class_1921
import net.minecraft.class_2338
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_4588
import net.minecraft.class_4597
import net.minecraft.class_4608
import net.minecraft.class_761
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.bedrock.render.BedrockAttachedModelRenderer
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.moments.CosmeticMoments

/**
 * draws queued effect scenes and prop-attached moments. Consumers queue renderable scenes with [pending]; the batch is drawn on
 * demand through one of the draw entry points
 */
@Suppress("MemberVisibilityCanBePrivate")
object CosmeticEffects {

    /** packed full-bright lighting (block + sky = 15). */
    private const val FULL_BRIGHT = 0xF000F0

    /** converts a 0..1 float channel to a byte. */
    private const val CHANNEL = 255.0f

    /** scenes queued for the next world draw; cleared on [roll] and whenever a framebuffer finishes rendering. */
    private val pending = ArrayList<EffectSource>()

    /** the frame the queued scenes are computed for; -1 until the first [roll]. */
    private var frame = -1

    /** identity pose used by the parameterless [render]. */
    private val identity = class_4587()

    /** clears the queue once a framebuffer finishes rendering. */
    init {
        // Registered when the object initialises, so scenes queued for one framebuffer are dropped
        // rather than carried into the next.
        object : EventHandler<FramebufferRenderEvent.End>() {
            override fun handle(event: FramebufferRenderEvent.End): Boolean {
                release()
                return false
            }

            override fun getEventClass(): Class<FramebufferRenderEvent.End> = FramebufferRenderEvent.End::class.java
        }.register()
    }

    /**
     * Empties the queue but leaves frame unchanged, unlike roll.
     */
    private fun release() {
        pending.clear()
    }

    /** stamps [frame] and drops the queued scenes. */
    internal fun roll(frame: Int) {
        // The stored frame is the one forEachBatch passes to computeFor for every queued scene.
        this.frame = frame
        pending.clear()
    }

    /** queues [scene] for the next draw; identity dedupes against the already queued scenes. */
    internal fun pending(scene: EffectSource) {
        // Compared by reference, so queuing the same object twice keeps one entry and draws it
        // once, while two distinct equal objects are both kept.
        if (pending.none { it === scene }) pending.add(scene)
    }

    /** collects the wearer, first-person and moment scenes before a world draw. */
    private fun prepare() {
        // Runs before the batch loop in render, so anything these calls queue through pending is
        // drawn in the same pass.
        CosmeticWearers.begin()
        FirstPersonEffects.add()
        CosmeticMoments.addRows()
    }

    /**
     * Overlay value passed for every emitted vertex and every moment model.
     */
    private val NO_OVERLAY = class_4608.field_21444

    /** blend modes in draw order: alpha-blend first, then additive. */
    private val BLENDS = booleanArrayOf(false, true)

    /** per-(texture, blend) presence flags of the current scene, filled by [scan] so empty combinations are skipped. */
    private var present = BooleanArray(16)

    /** one-entry cache for the per-quad world light, keyed on the block cell. */
    private var lightCached = false
    /**
     * Block cell of the cached light; only read while lightCached is true, and emit clears that
     * flag at the start of every batch.
     */
    private var lightX = 0
    private var lightY = 0
    private var lightZ = 0
    private var lightValue = 0

    /** scratch objects reused across draws to keep the frame path allocation-free. */
    private val POSITION = Vector3f()
    /**
     * Mutable block position reused for each light lookup instead of allocating one per quad.
     */
    private val LIGHT_POS = class_2338.class_2339()
    private val MODEL = Matrix4f()
    private val MODEL_NORMAL = Matrix3f()

    /**
     * places a moment's model in the pose: its pivot in camera-relative space, spun to its yaw, scaled and flipped on x/y,
     * then lowered by [NECK].
     */
    private fun place(pose: PoseStack.Pose, moment: CosmeticMoments.Detached) {
        // Rotation is 180 degrees minus the moment's yaw; for example a yaw of 90 gives 90
        // degrees, or π/2 radians.
        val yaw = Math.toRadians(180.0 - moment.yaw).toFloat()
        // JOML post-multiplies, so the NECK shift applies first in model space; with the negative
        // y scale, a point at the model origin ends up 1.501 × 0.9375 ≈ 1.407 units above the
        // pivot.
        MODEL.translation(
            (moment.x - CosmeticOrigin.cameraX).toFloat(),
            (moment.y - CosmeticOrigin.cameraY).toFloat(),
            (moment.z - CosmeticOrigin.cameraZ).toFloat()
        ).rotateY(yaw).scale(-SCALE, -SCALE, SCALE).translate(0f, -NECK, 0f)
        // The normal matrix gets the same rotation and axis flips but no translation or size
        // change, so normals keep their length.
        MODEL_NORMAL.rotationY(yaw).scale(-1f, -1f, 1f)
        // Multiplies into the current pose entry in place, so the caller must push before and pop
        // after, as render does.
        pose.method_23761().mul(MODEL)
        pose.method_23762().mul(MODEL_NORMAL)
    }

    /** the model's light, sampled [LIGHT_HEIGHT] above its pivot. */
    private fun modelLight(moment: CosmeticMoments.Detached): Int =
        light(
            (moment.x - CosmeticOrigin.cameraX).toFloat(),
            (moment.y + LIGHT_HEIGHT - CosmeticOrigin.cameraY).toFloat(),
            (moment.z - CosmeticOrigin.cameraZ).toFloat()
        )

    /**
     * drives [draw] once per present (texture, blend) batch of [source], computed at the wearers' frame.
     */
    private inline fun forEachPreviewBatch(source: EffectSource, draw: (texture: Int, additive: Boolean) -> Unit) {
        // Computed at CosmeticWearers.frame rather than the frame stored by roll; a source that
        // fails to compute or has no quads yields no batches.
        if (!source.computeFor(CosmeticWearers.frame) || source.quadCount == 0) return
        val textures = source.effectTextures
        scan(source, textures.size)
        repeat(textures.size) { texture ->
            if (present[texture * 2]) draw(texture, false)
            // present keeps two slots per texture, alpha at 2t and additive at 2t + 1, so each
            // texture's alpha batch is emitted before its additive one, matching BLENDS.
            if (present[texture * 2 + 1]) draw(texture, true)
        }
    }

    /** matches a quad's texture/blend key against an emit batch. */
    private fun matches(quads: FloatArray, at: Int, texture: Int, additive: Boolean): Boolean =
        quads[at].toInt() == texture && (quads[at + 1] >= 0.5f) == additive

    /** scale applied to the moment models. */
    private const val SCALE = 0.9375f

    /** vertical offset applied to the moment models after scaling. */
    private const val NECK = 1.501f

    /** height above the pivot at which a moment model's light is sampled. */
    private const val LIGHT_HEIGHT = 0.5

    /** world-space light sample at camera-relative coordinates, cached per block cell. */
    private fun light(x: Float, y: Float, z: Float): Int {
        // Adds the camera origin back and floors to a world block cell; cameraX 10.3 with x -0.5
        // gives 9.8, so cell 9, while -0.2 floors to -1, not 0.
        val wx = floor(CosmeticOrigin.cameraX + x).toInt()
        val wy = floor(CosmeticOrigin.cameraY + y).toInt()
        val wz = floor(CosmeticOrigin.cameraZ + z).toInt()
        // Consecutive quads whose first corner lies in the same cell reuse the value and skip the
        // world lookup.
        if (lightCached && wx == lightX && wy == lightY && wz == lightZ) return lightValue
        val value = lookupLight(wx, wy, wz)
        lightX = wx
        lightY = wy
        lightZ = wz
        lightValue = value
        lightCached = true
        return value
    }

    private fun lookupLight(wx: Int, wy: Int, wz: Int): Int {
        // With no world loaded, the light is full-bright.
        val level = class_310.method_1551().field_1687 ?: return FULL_BRIGHT
        return class_761.method_23794(level, LIGHT_POS.method_10103(wx, wy, wz))
    }

    /**
     * draws [source] with [model] applied on top of the caller's current pose; geometry lighting is skipped.
     */
    internal fun drawPreview(source: EffectSource, model: Matrix4f, poseStack: class_4587, buffers: class_4597) {
        // Copies the pose matrix before mul, because JOML's mul changes its receiver and would
        // otherwise alter the caller's pose.
        val matrix = Matrix4f(poseStack.method_23760().method_23761()).mul(model)
        forEachPreviewBatch(source) { texture, additive ->
            val consumer = buffers.getBuffer(renderType(source.effectTextures[texture], additive))
            // Every quad here is full-bright, since preview draws never sample world light.
            emit(source, texture, additive, matrix, consumer, skipGeometryLight = true)
        }
    }

    /**
     * immediate draw at the caller's current pose.
     */
    internal fun drawNow(source: EffectSource, poseStack: class_4587, buffers: class_4597) {
        // Used without copying, because emit only reads it through transformPosition.
        val matrix = poseStack.method_23760().method_23761()
        forEachPreviewBatch(source) { texture, additive ->
            val consumer = buffers.getBuffer(renderType(source.effectTextures[texture], additive))
            emit(source, texture, additive, matrix, consumer)
        }
    }

    /** additive effects use the additive type; alpha-blend ones the translucent attached-model type. */
    private fun renderType(texture: class_2960, additive: Boolean): class_1921 =
        if (additive) AdditiveEffectTypes.get(texture) else BedrockAttachedModelRenderer.renderType(texture, true)

    /** draws the queued scenes, then the prop-attached moments. */
    @JvmStatic
    @Suppress("unused")
    fun render(poseStack: class_4587, buffers: class_4597) {
        // Must come before the batch loop, because forEachBatch reads pending, which prepare's
        // calls fill.
        prepare()
        val pose = poseStack.method_23760()
        forEachBatch { scene, texture, additive ->
            val consumer = buffers.getBuffer(renderType(scene.effectTextures[texture], additive))
            emit(scene, texture, additive, pose.method_23761(), consumer)
        }
        lightCached = false

        // prop-attached moments draw as placed models.
        CosmeticMoments.forEachModel { moment, texture ->
            poseStack.method_22903()
            // This is the entry pushed just above; place mutates it and the pop after emit
            // discards it, so each moment starts from the caller's pose.
            val pose = poseStack.method_23760()
            place(pose, moment)
            // Model translucency is chosen per texture by RemoteTextures, whereas for effect quads
            // the blend flag chooses the render type.
            val consumer = buffers.getBuffer(BedrockAttachedModelRenderer.renderType(texture, RemoteTextures.isTranslucent(texture)))
            // Light is sampled once per moment, LIGHT_HEIGHT above the pivot; the cache is not
            // cleared here, so a value cached in the same cell is reused.
            moment.scene.emit(moment.frame, moment.row, pose, consumer, modelLight(moment), NO_OVERLAY, -1)
            poseStack.method_22909()
        }
    }

    /** draws into the client's main buffer source with an identity pose. */
    @JvmStatic
    @Suppress("unused")
    fun render() {
        // Shares the identity pose stack across calls; render pushes and pops in pairs, so it
        // stays at identity.
        render(identity, class_310.method_1551().method_22940().method_23000())
    }

    /** drives [draw] once per present (scene, texture, blend) batch of the queued scenes, computed at [frame]. */
    private inline fun forEachBatch(draw: (scene: EffectSource, texture: Int, additive: Boolean) -> Unit) {
        var i = 0
        // Size is read once, so scenes queued while drawing wait until a later render.
        val size = pending.size
        while (i < size) {
            val scene = pending[i]
            // frame stays -1 until roll runs; scenes that fail to compute for it, or have no
            // quads, are skipped.
            if (scene.computeFor(frame) && scene.quadCount != 0) {
                val textures = scene.effectTextures
                scan(scene, textures.size)
                for (texture in 0 until textures.size) {
                    if (present[texture * 2]) draw(scene, texture, false)
                    if (present[texture * 2 + 1]) draw(scene, texture, true)
                }
            }
            i++
        }
    }

    /** flags every (texture, blend) pair this scene has quads for - one linear pass instead of per-batch rescans. */
    private fun scan(scene: EffectSource, textures: Int) {
        val wanted = textures * 2
        // Grows to twice the needed size when too small, and never shrinks; for example 10
        // textures need 20 slots, more than the initial 16, so the array becomes 40.
        if (present.size < wanted) present = BooleanArray(wanted * 2)
        // Only the first wanted slots are cleared and later read, so stale flags beyond them are
        // ignored.
        present.fill(false, 0, wanted)
        val quads = scene.quads
        val n = scene.quadCount
        // each quad is 27 floats: texture, blend, rgba, four corners of xyz + uv, flags
        for (q in 0 until n) {
            val at = q * 27
            val texture = quads[at + 0].toInt()
            // Quads with a texture index outside 0 until textures set no flag and so are never
            // emitted; a blend value of 0.5 or more counts as additive.
            if (texture in 0 until textures) present[texture * 2 + (if (quads[at + 1] >= 0.5f) 1 else 0)] = true
        }
    }

    /** emits one (scene, texture, blend) batch at the given matrix. Additive, [skipGeometryLight] and emissive quads are
     * full-bright; the rest sample the world light at their first corner. */
    private fun emit(
        scene: EffectSource,
        texture: Int,
        additive: Boolean,
        matrix: Matrix4f,
        buffer: class_4588,
        skipGeometryLight: Boolean = false
    ) {
        val quads = scene.quads
        // The cache is keyed only on the cell, so clearing it per batch stops a value from an
        // earlier batch being reused.
        lightCached = false
        val n = scene.quadCount
        for (q in 0 until n) {
            val at = q * 27
            if (!matches(quads, at, texture, additive)) continue
            val color = color(quads, at + 2)
            // Corners follow the texture, blend and four colour floats; each corner is x, y, z, u,
            // v, so corner c starts at at + 6 + 5c and the flags float sits at at + 26.
            val corner = at + 6
            // World light is sampled at the first corner only and shared by all four vertices.
            val light = if (additive || skipGeometryLight || emissive(quads, at)) FULL_BRIGHT
            else light(quads[corner], quads[corner + 1], quads[corner + 2])
            for (c in 0 until 4) {
                val v = corner + c * 5
                // Writes into the shared POSITION vector, which the next corner overwrites.
                matrix.transformPosition(quads[v], quads[v + 1], quads[v + 2], POSITION)
                // Every vertex gets the fixed normal (0, 1, 0), not transformed by the matrix.
                buffer.method_23919(
                    POSITION.x, POSITION.y, POSITION.z, color,
                    quads[v + 3], quads[v + 4],
                    NO_OVERLAY, light, 0f, 1f, 0f
                )
            }
        }
    }

    /**
     * The lowest bit of the flags float marks a quad as emissive, which makes it full-bright.
     */
    private fun emissive(quads: FloatArray, at: Int): Boolean =
        (quads[at + 26].toInt() and 1) != 0

    private fun color(quads: FloatArray, at: Int): Int {
        val r = channel(quads[at])
        val g = channel(quads[at + 1])
        val b = channel(quads[at + 2])
        val a = channel(quads[at + 3])
        // Packs the channels as ARGB with alpha in the top byte; for example rgba 1, 0.5, 0, 1
        // gives 0xFFFF8000.
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Clamps, then rounds to the nearest byte: 0.5 gives 128, values above 1 give 255 and
     * negatives give 0.
     */
    private fun channel(value: Float): Int =
        (value.coerceIn(0f, 1f) * CHANNEL + 0.5f).toInt()
}
