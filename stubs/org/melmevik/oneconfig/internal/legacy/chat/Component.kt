// Stand-in for OneConfig's legacy chat component (the maker's library, not served): a line of text
// and its colour.
package org.melmevik.oneconfig.internal.legacy.chat

class Component private constructor(val string: String, val style: ChatFormatting?) {
    fun withStyle(style: ChatFormatting): Component = Component(string, style)

    override fun toString(): String = style?.let { "\u00a7${it.code}$string" } ?: string

    companion object {
        @JvmStatic
        fun literal(text: String): Component = Component(text, null)
    }
}
