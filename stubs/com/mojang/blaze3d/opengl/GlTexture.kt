// Stand-in for blaze3d's OpenGL texture (host class, not rebuilt; no GL here): its GL name.
package com.mojang.blaze3d.opengl

class GlTexture(private val id: Int) {
    fun glId(): Int = id

    /** Intermediary name of glId. */
    fun method_68427(): Int = glId()
}
