/*
 * Builds one textured quad batch per draw call. draw binds the texture, saves and overrides GL
 * blend, alpha-test, depth-write, cull and lighting state as the mode requires, and opens the
 * tesselator's buffer in GL_QUADS with FORMAT. It then runs the emit lambda on a VertexConsumer,
 * finishes the tesselator and restores the saved state. Plain draws write each vertex straight
 * through put, while translucent non-additive draws store vertices with hold and let
 * putBackToFront sort whole quads by view depth before writing them. All scratch arrays and cached
 * consumers live in the companion, so every draw shares them.
 */
package org.melmevik.polyplus.client.render

import java.nio.FloatBuffer
import java.nio.IntBuffer
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_26773790
import net.minecraft.unmapped.C_28271920
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_93396801
import net.minecraft.unmapped.C_96603444
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL14

/**
 * Feeds vertices into a [C_93396801]. Translucent draws hold their quads and emit them back to front.
 */
class VertexConsumer private constructor(
    private val buffer: C_93396801,
    private val sorted: Boolean,
) {
    fun addVertex(
        x: Float,
        y: Float,
        z: Float,
        color: Int,
        u: Float,
        v: Float,
        overlayCoords: Int,
        lightCoords: Int,
        nx: Float,
        ny: Float,
        nz: Float,
    ) {
        // sorted is fixed per instance by consumerFor, so one consumer never mixes the held and
        // direct paths.
        if (sorted) hold(x, y, z, color, u, v, lightCoords, nx, ny, nz)
        else VertexConsumer.put(buffer, x, y, z, color, u, v, lightCoords, nx, ny, nz)
    }

    companion object {
        // floats and ints held per vertex
        private const val HELD_FLOATS = 8
        private const val HELD_INTS = 2
        /**
         * Each held vertex takes 8 floats (x, y, z, u, v, nx, ny, nz) and 2 ints (color, light),
         * so the starting arrays fit 64 vertices, which is 16 quads.
         */
        private var heldFloats = FloatArray(512)
        private var heldInts = IntArray(128)
        /**
         * Holds one sort key per quad and is grown in putBackToFront when a draw holds more quads
         * than it fits.
         */
        private var order = LongArray(16)
        private val matrixFloats: FloatBuffer = BufferUtils.createFloatBuffer(16)
        private val modelView = Matrix4f()
        private val eye = Vector3f()

        private val FORMAT: C_26773790 = C_26773790()
            .m_47489906(C_90362304.f_53462083)
            .m_47489906(C_90362304.f_99783057)
            .m_47489906(C_90362304.f_98768123)
            .m_47489906(C_90362304.f_28155607)
            .m_47489906(C_28271920(0, C_28271920.C_78249581.f_74826271, C_28271920.C_83569783.f_57868036, 3))

        /**
         * Scratch buffers for reading the alpha-test function and reference before a blended draw
         * changes them.
         */
        private val stateInts: IntBuffer = BufferUtils.createIntBuffer(16)
        private val stateFloats: FloatBuffer = BufferUtils.createFloatBuffer(16)

        fun draw(texture: C_22168528, translucent: Boolean, additive: Boolean = false, emit: VertexConsumer.() -> Unit) {
            Minecraft.m_20213497().m_65924382().m_69671809(texture)
            // translucent alone gives a blended, depth-sorted draw, while additive gives a blended
            // draw that is never sorted.
            val blended = translucent || additive
            val alphaSorted = translucent && !additive
            // These defaults are never applied, because the restore block reads each value only
            // under the same condition that captured it.
            var glAlphaFunc = 519 // GL_ALWAYS
            var glAlphaRef = 0f
            var glBlend = false
            var glSrcRgb = 1
            var glDstRgb = 0
            var glSrcAlpha = 1
            var glDstAlpha = 0
            var glDepthMask = true
            var glCull = false
            var glLight = false
            // Saves blend enable and the four separate blend factors before overriding them, then
            // sets the alpha test to GL_GREATER with reference 0 so fully transparent texels are
            // dropped.
            if (blended) {
                glBlend = GL11.glIsEnabled(GL11.GL_BLEND)
                glSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB)
                glDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB)
                glSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA)
                glDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
                C_37925375.m_94088189()
                if (additive) C_37925375.m_55656894(770, 1, 770, 1) // SRC_ALPHA, ONE
                else C_37925375.m_55656894(770, 771, 1, 771) // SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA
                stateInts.clear()
                GL11.glGetInteger(GL11.GL_ALPHA_TEST_FUNC, stateInts)
                glAlphaFunc = stateInts.get(0)
                stateFloats.clear()
                GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF, stateFloats)
                glAlphaRef = stateFloats.get(0)
                C_37925375.m_65380947(516, 0f) // GL_GREATER
            }
            if (additive) {
                // additive draws neither write depth nor cull nor light
                glDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK)
                glCull = GL11.glIsEnabled(GL11.GL_CULL_FACE)
                glLight = GL11.glIsEnabled(GL11.GL_LIGHTING)
                C_37925375.m_94091499(false) // depthMask(false)
                C_37925375.m_96682108() // disableCull
                C_37925375.m_04437956() // disableLighting
            }
            val tesselator = C_96603444.m_23865043()
            val buffer = tesselator.m_74061400()
            buffer.m_90389466(GL11.GL_QUADS, FORMAT)
            // The finally block finishes the tesselator and restores the saved state even if emit
            // throws.
            try {
                if (alphaSorted) {
                    // heldCount is reset before emitting because the held arrays are shared
                    // companion state.
                    heldCount = 0
                    consumerFor(buffer, true).emit()
                    putBackToFront(buffer)
                } else consumerFor(buffer, false).emit()
            } finally {
                tesselator.m_70070273()
                if (additive) {
                    C_37925375.m_94091499(glDepthMask)
                    if (glCull) C_37925375.m_15324905()
                    if (glLight) C_37925375.m_58735801()
                }
                if (blended) {
                    C_37925375.m_65380947(glAlphaFunc, glAlphaRef)
                    C_37925375.m_55656894(glSrcRgb, glDstRgb, glSrcAlpha, glDstAlpha)
                    // Blend is switched back off only when it was off before the draw began.
                    if (!glBlend) C_37925375.m_72824863()
                }
            }
        }

        private var heldCount = 0

        private fun hold(x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, light: Int, nx: Float, ny: Float, nz: Float) {
            val floatAt = heldCount * HELD_FLOATS
            // Both arrays double together and start at the same 64-vertex capacity, so they stay
            // in step. For example, the 65th vertex (floatAt 512) grows the floats to 1024 and the
            // ints to 256.
            if (floatAt + HELD_FLOATS > heldFloats.size) {
                heldFloats = heldFloats.copyOf(heldFloats.size * 2)
                heldInts = heldInts.copyOf(heldInts.size * 2)
            }
            heldFloats[floatAt] = x
            heldFloats[floatAt + 1] = y
            heldFloats[floatAt + 2] = z
            heldFloats[floatAt + 3] = u
            heldFloats[floatAt + 4] = v
            heldFloats[floatAt + 5] = nx
            heldFloats[floatAt + 6] = ny
            heldFloats[floatAt + 7] = nz
            heldInts[heldCount * HELD_INTS] = color
            heldInts[heldCount * HELD_INTS + 1] = light
            heldCount++
        }

        // ranks the held quads by centroid depth and emits them far first
        private fun putBackToFront(buffer: C_93396801) {
            val quads = heldCount / 4
            // With fewer than four held vertices there is no whole quad, so nothing is written.
            if (quads == 0) return
            matrixFloats.clear()
            GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, matrixFloats)
            // Element 15 of a column-major GL projection matrix is 1 for an orthographic
            // projection and 0 for a standard perspective one.
            val orthographic = matrixFloats.get(15) == 1f
            matrixFloats.clear()
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, matrixFloats)
            // Held positions are in model space, so the current GL modelview matrix maps each
            // centroid into eye space.
            modelView.set(matrixFloats)
            if (order.size < quads) order = LongArray(maxOf(quads, order.size * 2))
            for (q in 0 until quads) {
                var cx = 0f
                var cy = 0f
                var cz = 0f
                for (v in 0 until 4) {
                    val floatAt = (q * 4 + v) * 8
                    cx += heldFloats[floatAt]
                    cy += heldFloats[floatAt + 1]
                    cz += heldFloats[floatAt + 2]
                }
                // Averages the four corners, so corners at x 0, 1, 1 and 0 give a centroid x of
                // 0.5.
                modelView.transformPosition(cx * 0.25f, cy * 0.25f, cz * 0.25f, eye)
                // ortho camera: eye.z is the screen depth. Anything else is assumed perspective with the camera at
                // the origin, so depth is the negated squared distance.
                val depth = if (orthographic) eye.z else -eye.lengthSquared()
                // In both branches a farther quad gets a smaller depth, because eye.z is more
                // negative or the squared distance is larger, so the ascending sort puts far quads
                // first. The key carries q so that DepthOrder.index can recover it.
                order[q] = DepthOrder.key(depth, q)
            }
            // Sorts only the first quads entries, so stale keys left beyond them by earlier draws
            // are ignored.
            order.sort(0, quads)
            for (i in 0 until quads) {
                val q = DepthOrder.index(order[i])
                for (v in 0 until 4) {
                    val itemAt = q * 4 + v
                    val floatAt = itemAt * 8
                    put(
                        buffer, heldFloats[floatAt], heldFloats[floatAt + 1], heldFloats[floatAt + 2],
                        heldInts[itemAt * 2], heldFloats[floatAt + 3], heldFloats[floatAt + 4],
                        heldInts[itemAt * 2 + 1], heldFloats[floatAt + 5], heldFloats[floatAt + 6], heldFloats[floatAt + 7],
                    )
                }
            }
            // Clears the held vertices once they are written.
            heldCount = 0
        }

        private fun put(buffer: C_93396801, x: Float, y: Float, z: Float, color: Int, u: Float, v: Float, light: Int, nx: Float, ny: Float, nz: Float) {
            // color is unpacked as ARGB, so 0x80FF8000 gives r 255, g 128, b 0 and a 128. light
            // splits into its high and low 16-bit halves.
            buffer.m_07150154(x, y, z)
                .m_37170459(u, v)
                .m_78017585((color shr 16) and 0xFF, (color shr 8) and 0xFF, color and 0xFF, color ushr 24)
                .m_67536444((light shr 16) and 0xFFFF, light and 0xFFFF)
                .m_53550389(nx, ny, nz)
                .m_27858740()
        }

        private var cachedBuffer: C_93396801? = null
        private var plainConsumer: VertexConsumer? = null
        private var sortedConsumer: VertexConsumer? = null

        private fun consumerFor(buffer: C_93396801, sorted: Boolean): VertexConsumer {
            // Reuses the two consumers while the tesselator hands back the same buffer object and
            // creates a fresh pair only when that identity changes, so repeated draws do not
            // allocate.
            if (buffer !== cachedBuffer) {
                cachedBuffer = buffer
                plainConsumer = VertexConsumer(buffer, false)
                sortedConsumer = VertexConsumer(buffer, true)
            }
            return if (sorted) sortedConsumer!! else plainConsumer!!
        }
    }
}
