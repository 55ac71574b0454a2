/*
 * Packs each avatar's projection, a hash-derived seed, a pass flag and the accent colour into one
 * int per render, then draws the projecting avatars through the game's entity renderer. extract
 * must run first: it builds a render state for each projecting avatar and keeps it in figures.
 * draw then places each figure relative to the camera and renders it twice, first as the prepass
 * and then as the main pass. The public drawing and extracting flags are true only while those
 * phases run, so other code can check which phase is active.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.systems.RenderSystem
import kotlin.math.roundToInt
import net.minecraft.class_10017
import net.minecraft.class_11659
import net.minecraft.class_12075
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_4587
import net.minecraft.class_757
import org.joml.Matrix4f
import org.joml.Quaternionf

internal object LobbyHologram {
    /**
     * 1023 is the largest value that fits in the 10 bits below SEED_BITS.
     */
    const val STEPS: Int = 1023

    private const val SEED_BITS = 10
    /**
     * Four seed bits occupy bits 10 to 13, and PREPASS takes bit 14.
     */
    private const val SEED_MASK = 0xF
    private const val PREPASS = 1 shl 14
    private const val ACCENT_SHIFT = SEED_BITS + 6

    @JvmField
    var drawing: Boolean = false

    @JvmField
    var extracting: Boolean = false

    @Volatile
    var accent: Int = 0x1A7CFF

    private val figures = ArrayList<Figure>()

    private val camera: class_12075 by lazy {
        class_12075().apply {
            field_63081 = Quaternionf()
            field_63078 = class_243.field_1353
            field_63080 = class_243.field_1353
        }
    }

    private val red get() = (accent shr 16) and 0xFF
    private val green get() = (accent shr 8) and 0xFF
    private val blue get() = accent and 0xFF

    // Low bits carry projection steps, seed and the prepass flag; high bits carry a 5-bit-per-channel accent tint.
    private fun coded(avatar: LobbyAvatar, prepass: Boolean): Int {
        // Example: projection 0.5 gives 511.5, which rounds to 512; values outside 0..1 are
        // clamped to 0 or 1023.
        val projection = (avatar.projection * STEPS).roundToInt().coerceIn(0, STEPS)
        // Example: 0x1A7CFF gives channels 3, 15 and 31 after dropping three bits each, so the
        // tint is 3583 shifted left by 16.
        val tint = (((red shr 3) shl 10) or ((green shr 3) shl 5) or (blue shr 3)) shl ACCENT_SHIFT
        return projection or (seed(avatar) shl SEED_BITS) or (if (prepass) PREPASS else 0) or tint
    }

    private fun seed(avatar: LobbyAvatar): Int {
        return avatar.method_5667().hashCode() and SEED_MASK
    }

    fun reset() {
        drawing = false
        extracting = false
        figures.clear()
    }

    fun extract(avatars: List<LobbyAvatar>, partialTicks: Float) {
        // Dropping old figures first means an avatar that stopped projecting is not drawn again.
        figures.clear()

        val dispatcher = class_310.method_1551().method_1561()
        extracting = true

        try {
            for (avatar in avatars) {
                if (!avatar.projecting) {
                    continue
                }

                val state = dispatcher.method_72977(avatar, partialTicks)
                state.field_61823.clear()

                figures.add(Figure(avatar, state))
            }
        } finally {
            // The finally block clears the flag even when building a state throws.
            extracting = false
        }
    }

    private fun submit(mc: class_310, figure: Figure, prepass: Boolean) {
        // The state is written again before each pass, so the prepass bit matches the call.
        figure.state.field_61820 = coded(figure.avatar, prepass)

        val features = mc.field_1773.method_72911()
        mc.method_1561().method_72976(
            figure.state,
            camera,
            0.0,
            0.0,
            0.0,
            class_4587(),
            features.method_73003() as class_11659
        )

        features.method_73002()

        // Flushes buffered geometry so this pass is finished before the next submit or matrix pop.
        mc.method_22940().method_23000().method_22993()
    }

    fun draw(renderer: class_757) {
        val mc = class_310.method_1551()

        if (figures.isEmpty()) {
            return
        }

        val visible = figures
        val camera = LobbyCompat.cameraPosition(renderer)
        // The conjugate of the camera rotation undoes that rotation, putting positions into view
        // space.
        val view = Matrix4f().rotation(LobbyCompat.camera(renderer).method_23767().conjugate(Quaternionf()))
        val stack = RenderSystem.getModelViewStack()

        drawing = true
        try {
            for (figure in visible) {
                // Feet position relative to the camera, so the translation stays small.
                val feet = figure.avatar.method_73189().method_1020(camera)
                stack.pushMatrix()
                stack.mul(view)
                stack.translate(feet.field_1352.toFloat(), feet.field_1351.toFloat(), feet.field_1350.toFloat())

                try {
                    submit(mc, figure, true)
                    submit(mc, figure, false)
                } finally {
                    // Popping in finally keeps the model-view stack balanced if a submit throws.
                    stack.popMatrix()
                }
            }
        } finally {
            drawing = false
        }
    }

    private class Figure(
        val avatar: LobbyAvatar,
        val state: class_10017
    )
}
