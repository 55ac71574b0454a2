// Stand-in for Minecraft's component that can grow (host class, not rebuilt).
package net.minecraft.network.chat

import net.minecraft.ChatFormatting

class MutableComponent internal constructor(contents: ComponentContents) : Component(contents) {
    override fun append(sibling: Component): MutableComponent = apply { super.append(sibling) }

    fun setStyle(style: Style): MutableComponent = apply { this.style = style }

    fun withStyle(format: ChatFormatting): MutableComponent = apply { style = style.withColor(format) }

    companion object {
        /** A component of [contents] with no siblings. */
        @JvmStatic
        fun create(contents: ComponentContents): MutableComponent = MutableComponent(contents)
    }
}
