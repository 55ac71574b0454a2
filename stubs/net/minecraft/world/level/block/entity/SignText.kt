// Stand-in for Minecraft's sign side text (host class, not rebuilt): four lines, each with the
// version a chat filter left.
package net.minecraft.world.level.block.entity

import net.minecraft.network.chat.Component

class SignText(private val messages: Array<Component>, private val filteredMessages: Array<Component> = messages) {
    fun getMessage(line: Int, filtered: Boolean): Component = (if (filtered) filteredMessages else messages)[line]

    /** Intermediary name of [getMessage]. */
    fun method_49859(line: Int, filtered: Boolean): Component = getMessage(line, filtered)
}
