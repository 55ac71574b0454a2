// Stand-in for blaze3d's vertex format (host class, not rebuilt; no GL here): its named elements, and the
// ways vertices make primitives.
package com.mojang.blaze3d.vertex

class VertexFormat(val elements: List<String>) {
    enum class Mode(val primitiveLength: Int) {
        LINES(2), TRIANGLES(3), QUADS(4);

        companion object {
            /** Intermediary name of [QUADS]. */
            val field_27382: Mode get() = QUADS
        }
    }

    companion object {
        /** Intermediary name of [Mode], reached as `VertexFormat.class_5596`. */
        val class_5596: Mode.Companion get() = Mode
    }
}
