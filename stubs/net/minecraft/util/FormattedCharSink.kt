// Stand-in for Minecraft's formatted character sink (host interface, not rebuilt): takes one code
// point of styled text at a time; false stops the feed.
package net.minecraft.util

import net.minecraft.network.chat.Style

fun interface FormattedCharSink {
    fun accept(index: Int, style: Style, codePoint: Int): Boolean
}
