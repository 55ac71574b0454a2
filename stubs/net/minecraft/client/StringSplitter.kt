// Stand-in for Minecraft's string splitter (host class, not rebuilt): measures laid-out text with the font's
// glyph widths.
package net.minecraft.client

import net.minecraft.util.FormattedCharSequence

fun interface StringSplitter {
    fun stringWidth(text: FormattedCharSequence): Float

    /** Intermediary name of [stringWidth]. */
    fun method_30875(text: FormattedCharSequence): Float = stringWidth(text)
}
