/*
 * Draws lobby avatars and ghost entities as holograms by packing each draw's progress, seed, pass
 * flag and tint into the integer the entity render dispatcher receives as packed light. Each
 * entity is drawn twice, prepass then main pass, from inside placed, which moves the global
 * model-view so the dispatcher can draw at the origin. The drawing flag is raised for the whole of
 * draw or drawGhost and lowered in a finally block. reset clears both flags.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.systems.RenderSystem
import kotlin.jvm.JvmField
import kotlin.math.roundToInt
import net.minecraft.class_1297
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_757
import org.joml.Matrix4f
import org.joml.Quaternionf

/**
 * Draws lobby avatars and ghosts as holograms, passing progress, seed, pass and tint through the
 * packed light value of each entity draw.
 */
object LobbyHologram {
    /** Resolution of the progress packed into the light value. */
    const val STEPS = 1023

    /**
     * Layout of the low half: progress takes bits 0–9 (0..STEPS), the 4-bit seed is shifted to
     * bits 10–13, and PREPASS is bit 14, so the three never overlap.
     */
    private const val SEED_BITS = 10
    private const val SEED_MASK = 15
    private const val PREPASS = 1 shl 14
    /**
     * The tint, reduced to 15 bits, sits in bits 16–30.
     */
    private const val ACCENT_SHIFT = 16

    @JvmField var drawing = false
    @JvmField var extracting = false

    /** Shared tint packed into every avatar's light value. */
    @Volatile var accent = 0x1A7CFF

    /**
     * This pose is never moved. Placement comes only from the model-view stack in placed.
     */
    private val pose = class_4587()

    /** Scratch for the camera view rotation. */
    private val view = Matrix4f()
    private val facing = Quaternionf()

    private fun red(tint: Int) = (tint shr 16) and 0xFF
    private fun green(tint: Int) = (tint shr 8) and 0xFF
    private fun blue(tint: Int) = tint and 0xFF

    private fun coded(avatar: LobbyAvatar, prepass: Boolean): Int {
        return code(avatar.projection, seed(avatar), prepass, accent)
    }

    /**
     * Example: progress 0.5 gives 511.5, which rounds to 512. Seed 3 adds 3072 and the prepass
     * adds 16384, so low is 19968. Tint 0x1A7CFF keeps the top 5 bits of each channel (3, 15, 31),
     * giving 3583, which is shifted up 16. Progress below 0 or above 1 is clamped to 0 or STEPS.
     */
    private fun code(progress: Double, seed: Int, prepass: Boolean, tint: Int): Int {
        // Low 16 bits: progress, seed and pass flag; high 16 bits: the tint as RGB555.
        val low = progress.times(STEPS).roundToInt().coerceIn(0, STEPS) or
            (seed shl SEED_BITS) or (if (prepass) PREPASS else 0)
        val packed = ((red(tint) shr 3) shl 10) or
            ((green(tint) shr 3) shl 5) or (blue(tint) shr 3)
        return low or (packed shl ACCENT_SHIFT)
    }

    /**
     * Masking with 15 keeps the seed in 0..15 even for negative hash codes.
     */
    private fun seed(avatar: LobbyAvatar) = avatar.method_5667().hashCode() and SEED_MASK

    fun reset() {
        drawing = false
        extracting = false
    }

    private fun figure(mc: class_310, avatar: LobbyAvatar, prepass: Boolean, partialTicks: Float) {
        render(mc, avatar, coded(avatar, prepass), partialTicks)
    }

    private fun render(mc: class_310, entity: class_1297, light: Int, partialTicks: Float) {
        val dispatcher = mc.method_1561()
        val buffers = mc.method_22940().method_23000()
        // The dispatcher toggle is switched off for this one draw. It is restored only after the
        // buffers are finished, so each pass is ended under the same setting.
        dispatcher.method_3948(false)
        dispatcher.method_62424(entity, 0.0, 0.0, 0.0, partialTicks, pose, buffers, light)
        buffers.method_22993()
        dispatcher.method_3948(true)
    }

    /**
     * Runs [draw] with the model-view rotated by the inverse camera rotation and translated to the
     * point relative to the camera, so everything inside [draw] is drawn at the origin.
     */
    private fun placed(renderer: class_757, x: Double, y: Double, z: Double, draw: () -> Unit) {
        val camera = LobbyCompat.cameraPosition(renderer)
        val stack = RenderSystem.getModelViewStack()
        stack.pushMatrix()
        // conjugate writes the inverse camera rotation into the facing scratch, and view is
        // overwritten from it. Both scratch objects are reused on every call.
        stack.mul(view.rotation(LobbyCompat.camera(renderer).method_23767().conjugate(facing)))
        stack.translate((x - camera.field_1352).toFloat(), (y - camera.field_1351).toFloat(), (z - camera.field_1350).toFloat())
        try {
            draw()
        } finally {
            // Popping in finally keeps the global model-view stack balanced even if draw throws.
            stack.popMatrix()
        }
    }

    /** Draws every projecting avatar at its own projection progress, in a prepass and a main pass. */
    fun draw(renderer: class_757, avatars: List<LobbyAvatar>, partialTicks: Float) {
        val mc = class_310.method_1551()
        // Returning before setting drawing leaves the flag untouched when no avatar projects.
        if (avatars.none { it.projecting }) return
        drawing = true
        try {
            avatars.forEach { avatar ->
                if (!avatar.projecting) return@forEach
                val feet = avatar.method_19538()
                placed(renderer, feet.field_1352, feet.field_1351, feet.field_1350) {
                    // Both passes share one placement at the avatar's feet.
                    figure(mc, avatar, true, partialTicks)
                    figure(mc, avatar, false, partialTicks)
                }
            }
        } finally {
            drawing = false
        }
    }

    /**
     * Draws one ghost entity at [progress], tinted [tint], in a prepass and a main pass. Skipped
     * when the hologram pipeline isn't usable.
     */
    fun drawGhost(renderer: class_757, entity: class_1297, progress: Double, tint: Int, partialTicks: Float) {
        // When the pipeline is unusable, nothing is drawn and drawing is never raised.
        if (!LobbyPipelines.hologramUsable()) return
        val mc = class_310.method_1551()
        drawing = true
        try {
            placed(renderer, entity.method_23317(), entity.method_23318(), entity.method_23321()) {
                // Prepass first, then the main pass.
                render(mc, entity, code(progress, 0, true, tint), partialTicks)
                render(mc, entity, code(progress, 0, false, tint), partialTicks)
            }
        } finally {
            drawing = false
        }
    }

}
