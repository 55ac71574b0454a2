// Stand-in for Minecraft 1.8.9's ScaledResolution (host class, not rebuilt, hashed name): the gui scale the
// window's size allows (automatic scale: the largest that leaves at least 320 x 240 gui pixels).
package net.minecraft.unmapped

import net.minecraft.client.Minecraft

class C_43718703(minecraft: Minecraft) {
    private val scale: Int
    private val width: Int
    private val height: Int

    init {
        var factor = 1
        while (minecraft.f_31800787 / (factor + 1) >= 320 && minecraft.f_74192110 / (factor + 1) >= 240) factor++
        scale = factor
        width = minecraft.f_31800787 / factor
        height = minecraft.f_74192110 / factor
    }

    fun m_51467571(): Int = scale

    fun m_39119333(): Int = width

    fun m_16103615(): Int = height
}
