// Stand-in for Minecraft's formatted character sequence (host interface, not rebuilt): a run of
// styled code points (a line of laid-out text), fed in order to a sink.
package net.minecraft.util

fun interface FormattedCharSequence {
    /** Feeds each code point to [sink]; false when the sink stopped it. */
    fun accept(sink: FormattedCharSink): Boolean
}
