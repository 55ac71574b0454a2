// Stand-in for Minecraft's formatted text (host interface, not rebuilt): text that reads as a string.
package net.minecraft.network.chat

interface FormattedText {
    val string: String
}
