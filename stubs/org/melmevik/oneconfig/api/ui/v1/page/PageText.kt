// Stand-in for OneConfig's page text (the maker's library, not served): a translation key with the
// text shown when the game's language has none.
package org.melmevik.oneconfig.api.ui.v1.page

import net.minecraft.locale.Language

class PageText private constructor(val key: String, val fallback: String) {
    val string: String get() = Language.getInstance().getOrDefault(key, fallback)

    override fun toString(): String = string

    companion object {
        @JvmStatic
        fun translatable(key: String, fallback: String): PageText = PageText(key, fallback)
    }
}
