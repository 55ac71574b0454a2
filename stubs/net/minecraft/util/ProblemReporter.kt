// Stand-in for Minecraft's problem reporter (host interface, not rebuilt): where a load or save
// reports what it could not read or write.
package net.minecraft.util

fun interface ProblemReporter {
    fun report(problem: String)

    companion object {
        /** Drops every problem. */
        @JvmField val DISCARDING = ProblemReporter { }
    }
}
