// Stand-in for Minecraft's formatted text (host interface, not rebuilt): text that reads as a string.
package net.minecraft.network.chat

interface FormattedText {
    val string: String

    /** Takes each piece of plain text in turn; a present result stops the walk. */
    fun interface ContentConsumer<T> {
        fun accept(text: String): java.util.Optional<T>
    }
}
