/*
 * Renders the avatars whose projecting flag is set through the hologram program bound by
 * LobbyLegacyRender. Each frame it uploads time, daylight from LobbySky, the accent tint and the
 * camera's up axis. Each avatar gets its feet position in eye space, its projection progress and a
 * seed. Every avatar is rendered twice, with Prepass 1 and then 0, while drawing is true. The
 * finally block clears drawing, unbinds the program and undoes the state changes.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.jvm.JvmField
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_42232651
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL20

/**
 * Draws projecting lobby avatars as holograms with the lobby hologram shader,
 * tinted by [accent].
 */
@Suppress("RemapPublicApi")
internal object LobbyHologram {
    const val STEPS = 1023
    private const val SEED_BITS = 10
    private const val SEED_MASK = 15
    private const val PREPASS = 16384
    private const val ACCENT_SHIFT = 16

    /** True while [draw] renders the avatars. */
    @JvmField var drawing = false

    @JvmField var extracting = false

    // packed RGB tint of the hologram
    @Volatile var accent = 0x1A7CFF

    private fun red(): Int = accent shr 16 and 0xFF
    private fun green(): Int = accent shr 8 and 0xFF
    private fun blue(): Int = accent and 0xFF
    private val modelView = BufferUtils.createFloatBuffer(16)
    /**
     * Keeps the low four bits of the m_90846921 hash, giving 0..15; draw divides by 15, so a hash
     * of 37 gives 5 and a Seed of about 0.33.
     */
    private fun seed(avatar: LobbyAvatar): Int = avatar.m_90846921().hashCode() and 15

    /** Clears the drawing flags. */
    fun reset() {
        drawing = false
        extracting = false
    }

    // uniform location in the bound hologram program
    private fun program(name: String): Int = LobbyLegacyRender.uniform(name)

    /** Draws every projecting avatar in two passes (prepass, then color) with the hologram shader bound. */
    fun draw(avatars: List<LobbyAvatar>, partialTicks: Float, seconds: Float) {
        val rows = avatars.filter { it.projecting }
        // Returns before any state change or setting drawing, so this path needs no cleanup.
        if (rows.isEmpty() || !LobbyLegacyRender.bindHologram()) return // nothing to draw, or the shader isn't available

        val mc = Minecraft.m_20213497()
        val renderer = mc.m_64046137()
        modelView.clear()
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, modelView)
        // GL fills the matrix column-major: mv[12..14] holds the translation and mv[4..6] the
        // image of the world Y axis, which becomes UpEye.
        val mv = FloatArray(16) { modelView.get(it) }

        GL20.glUniform1i(program("Sampler0"), 0)
        GL20.glUniform1f(program("Seconds"), seconds)
        GL20.glUniform1f(program("Daylight"), 1f - LobbySky.mood.night)
        // The default accent 0x1A7CFF unpacks to 26, 124 and 255, which are then scaled to 0..1.
        GL20.glUniform3f(program("Accent"), red() / 255f, green() / 255f, blue() / 255f)
        // camera-space up vector
        GL20.glUniform3f(program("UpEye"), mv[4], mv[5], mv[6])

        C_37925375.m_94088189()
        C_37925375.m_12614319(770, 771)
        C_37925375.m_34926523()
        C_37925375.m_96682108()
        C_37925375.m_94091499(true)
        C_37925375.m_62426402()

        renderer.m_89820716(false)
        drawing = true
        try {
            for (avatar in rows) {
                // feet position in eye space
                val f = (avatar as C_42232651).position()
                    .m_19082640(renderer.f_38088493, renderer.f_85335818, renderer.f_51446732)
                val fx = f.f_96140729.toFloat(); val fy = f.f_95060918.toFloat(); val fz = f.f_88390642.toFloat()
                // Multiplies (fx, fy, fz, 1) by the column-major matrix, one row per component, to
                // bring the offset position into eye space.
                GL20.glUniform3f(program("FeetEye"),
                    mv[0]*fx + mv[4]*fy + mv[8]*fz + mv[12],
                    mv[1]*fx + mv[5]*fy + mv[9]*fz + mv[13],
                    mv[2]*fx + mv[6]*fy + mv[10]*fz + mv[14])
                GL20.glUniform1f(program("Progress"), avatar.projection.toFloat())
                GL20.glUniform1f(program("Seed"), seed(avatar) / 15f)

                // Each avatar renders twice, with Prepass 1 first and then 0; blending is set
                // again before each render instead of relying on state left by the previous one.
                for (prepass in floatArrayOf(1f, 0f)) {
                    GL20.glUniform1f(program("Prepass"), prepass)
                    C_37925375.m_94088189()      // both passes alpha-blend
                    C_37925375.m_12614319(770, 771)
                    C_37925375.m_96682108()
                    renderer.m_04725208(avatar, partialTicks)
                }
            }
        } finally {
            // Runs even if a render throws, so drawing is cleared and the program unbound on every
            // exit after binding.
            drawing = false
            renderer.m_89820716(true)
            LobbyLegacyRender.unbindHologram()
            C_37925375.m_72824863()
            C_37925375.m_65692258()
            C_37925375.m_15324905()
        }
    }

}
