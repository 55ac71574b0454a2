// Stand-in for Minecraft's chat formatting codes (host class, not rebuilt): the colours chat text is given.
package net.minecraft

enum class ChatFormatting(val color: Int) {
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    WHITE(0xFFFFFF),
    ;

    companion object {
        /** Intermediary names of the colours. */
        @JvmField val field_1080 = GRAY
        @JvmField val field_1060 = GREEN
        @JvmField val field_1061 = RED
        @JvmField val field_1068 = WHITE
    }
}
