// Stand-in for Minecraft's component contents (host class, not rebuilt): what one component says.
package net.minecraft.network.chat

interface ComponentContents {
    /** The text in the selected language. */
    fun resolve(): String

    /** Hands the text to [consumer]. */
    fun <T> visit(consumer: FormattedText.ContentConsumer<T>): java.util.Optional<T> = consumer.accept(resolve())
}
