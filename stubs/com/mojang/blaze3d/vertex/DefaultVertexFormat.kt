// Stand-in for blaze3d's built-in vertex formats (host class, not rebuilt).
package com.mojang.blaze3d.vertex

object DefaultVertexFormat {
    /** Position, colour, uv, overlay, light, normal: what entity models draw with. */
    @JvmField
    val ENTITY = VertexFormat(listOf("Position", "Color", "UV0", "UV1", "UV2", "Normal"))

    /** Position, uv, colour, light: what particles (and nameplate effects) draw with. */
    @JvmField
    val PARTICLE = VertexFormat(listOf("Position", "UV0", "Color", "UV2"))

    @JvmField
    val NEW_ENTITY = ENTITY

    /** Intermediary name of [NEW_ENTITY]. */
    val field_1580: VertexFormat get() = NEW_ENTITY
}
