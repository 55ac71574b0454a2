// Stand-in for Minecraft's GL helper (legacy OpenGlHelper; host class, not rebuilt): the GL
// constants the code reads.
package com.mojang.blaze3d.platform;

public final class GLX {
    public static final int GL_TEXTURE0 = 0x84C0;
    /** Legacy (hashed) name of {@link #GL_TEXTURE0}. */
    public static final int f_46745136 = GL_TEXTURE0;

    private GLX() {
    }
}
