package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_37925375
import net.minecraft.unmapped.C_43718703
import net.minecraft.unmapped.C_90362304
import net.minecraft.unmapped.C_96603444

/**
 * Draws startup art straight onto the window. It measures the window and sets the projection, so art is placed in game pixels with the origin at the top left.
 */
class StartupCanvas(private val mc: Minecraft) {
    private val window = C_43718703(mc)
    /** The window's size in game pixels, and its scale factor. */
    val width = window.m_39119333().toFloat()
    val height = window.m_16103615().toFloat()
    val pixelScale = window.m_51467571().toFloat()

    /** Sets up the state for drawing blended, textured art. */
    fun begin() {
        C_37925375.m_04437956()
        C_37925375.m_31619385()
        C_37925375.m_21251773()
        C_37925375.m_34926523()
        C_37925375.m_33736929()
        C_37925375.m_94088189()
        C_37925375.m_55656894(770, 771, 1, 0)
    }

    /** Resets the tint and restores the state changed by [begin]. */
    fun end() {
        // A white tint here keeps later drawing from inheriting the last quad's tint.
        C_37925375.m_64365553(1f, 1f, 1f, 1f)
        C_37925375.m_65692258()
        C_37925375.m_62426402()
    }

    /** Draws one image over the given rectangle inside a [begin]/[end] pair, tinted by [argb]. */
    fun quad(art: StartupArt, x: Float, y: Float, w: Float, h: Float, argb: Int) {
        // A zero or negative size binds nothing and draws nothing.
        if (w <= 0f || h <= 0f) return
        mc.m_65924382().m_69671809(art.id)
        // ushr keeps alpha in 0–255, where shr would sign-extend from 0x80 up; 0x80FFFFFF gives
        // alpha 128/255.
        C_37925375.m_64365553(
            (argb shr 16 and 0xFF) / 255f,
            (argb shr 8 and 0xFF) / 255f,
            (argb and 0xFF) / 255f,
            (argb ushr 24) / 255f,
        )
        val tesselator = C_96603444.m_23865043()
        val buffer = tesselator.m_74061400()
        buffer.m_90389466(7, C_90362304.f_42968381)
        // v is 1 at the bottom edge, matching the top-left origin, so images appear upright.
        buffer.m_07150154(x, y + h, 0.0).m_37170459(0.0, 1.0).m_27858740()
        buffer.m_07150154(x + w, y + h, 0.0).m_37170459(1.0, 1.0).m_27858740()
        buffer.m_07150154(x + w, y, 0.0).m_37170459(1.0, 0.0).m_27858740()
        buffer.m_07150154(x, y, 0.0).m_37170459(0.0, 0.0).m_27858740()
        tesselator.m_70070273()
    }

    /** Sets an orthographic projection over the window's size in game pixels, with the origin at the top left. */
    fun projectWindow() {
        C_37925375.m_76931806(5889)
        C_37925375.m_89802155()
        // The top is 0 and the bottom is the height, so y grows downward. The -2000 shift puts z =
        // 0 midway between 1000 and 3000.
        C_37925375.m_80062613(0.0, window.m_39119333().toDouble(), window.m_16103615().toDouble(), 0.0, 1000.0, 3000.0)
        C_37925375.m_76931806(5888)
        C_37925375.m_89802155()
        C_37925375.m_36201038(0.0f, 0.0f, -2000.0f)
    }
}
