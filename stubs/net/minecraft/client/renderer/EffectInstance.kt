// Stand-in for Minecraft's shader program (legacy ShaderManager; host class, not rebuilt): its
// sampler names and clear(), which unbinds the sampler units and leaves GL_TEXTURE0 active.
package net.minecraft.client.renderer

import com.mojang.blaze3d.platform.GLX
import com.mojang.blaze3d.platform.GlStateManager

class EffectInstance(val name: String, private val samplerNames: List<String>) {
    /** Legacy (hashed) name of [samplerNames]. */
    val f_37382108: List<String> get() = samplerNames

    fun clear() {
        for (unit in samplerNames.indices) GlStateManager._activeTexture(GLX.GL_TEXTURE0 + unit)
        GlStateManager._activeTexture(GLX.GL_TEXTURE0)
    }

    /** Legacy (hashed) name of [clear]. */
    fun m_66723071() = clear()
}
