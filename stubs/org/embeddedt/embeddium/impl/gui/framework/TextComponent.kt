// Stand-in for Argentum's Celeritas text (another mod, not served; the settings bridge reaches it by reflection only): a literal text, a translation by the first key that has one, or a styled text.
package org.embeddedt.embeddium.impl.gui.framework

sealed interface TextComponent {
    class Literal(private val text: String) : TextComponent {
        fun text(): String = text
    }

    class Translatable(private val keys: List<String>, private val args: List<Any?> = emptyList()) : TextComponent {
        fun keys(): List<String> = keys

        fun args(): List<Any?> = args
    }

    class Styled(private val inner: TextComponent) : TextComponent {
        fun inner(): TextComponent = inner
    }
}
