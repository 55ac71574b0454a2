// Stand-in for Minecraft's GL state cache (host class, not rebuilt; no GL context here): the
// active texture unit and whether 2D texturing is on, per unit, and the framebuffer bound to each target,
// as the game tracks them.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static final boolean[] TEXTURE_ENABLED = new boolean[32];
    private static int activeTexture = 0;
    private static final java.util.Map<Integer, Integer> FRAMEBUFFERS = new java.util.HashMap<>();

    private GlStateManager() {
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture - GLX.GL_TEXTURE0;
    }

    public static void _enableTexture() {
        TEXTURE_ENABLED[activeTexture] = true;
    }

    public static void _disableTexture() {
        TEXTURE_ENABLED[activeTexture] = false;
    }

    /** Binds framebuffer {@code framebuffer} to {@code target} (draw or read). */
    public static void _glBindFramebuffer(int target, int framebuffer) {
        FRAMEBUFFERS.put(target, framebuffer);
    }

    /** The framebuffer bound to {@code target}; 0, the window's, until one is bound. */
    public static int getFrameBuffer(int target) {
        return FRAMEBUFFERS.getOrDefault(target, 0);
    }

    public static int _getActiveTexture() {
        return activeTexture + GLX.GL_TEXTURE0;
    }

    /** Whether 2D texturing is on for the unit GL_TEXTURE0 + unit. */
    public static boolean isTextureEnabled(int unit) {
        return TEXTURE_ENABLED[unit];
    }

    /** Legacy (hashed) name of {@link #_activeTexture}. */
    public static void m_79158255(int texture) {
        _activeTexture(texture);
    }

    /** Legacy (hashed) name of {@link #_disableTexture}. */
    public static void m_52015173() {
        _disableTexture();
    }

    /** Clears the bound framebuffer's buffers in {@code mask} (no GL context here, so nothing is held to clear). */
    public static void _clear(int mask) {
    }

    /** Legacy (hashed) name of {@link #_clear}. */
    public static void m_10221654(int mask) {
        _clear(mask);
    }
}
