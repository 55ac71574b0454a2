// Stand-in for Minecraft's overlay texture coordinates (host class, not rebuilt).
package net.minecraft.client.renderer.texture

object OverlayTexture {
    /** No hurt tint, no white flash: u 0, v 10. */
    const val NO_OVERLAY = 10 shl 16

    /** Intermediary name of [NO_OVERLAY]. */
    const val field_21444 = NO_OVERLAY

    @JvmStatic
    fun pack(u: Int, v: Int): Int = u or (v shl 16)
}
