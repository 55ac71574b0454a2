// Stand-in for Minecraft's text helpers (host class, not rebuilt): whether a translated text has a
// translation in the current language.
package net.minecraft.network.chat

import net.minecraft.locale.Language
import net.minecraft.network.chat.contents.TranslatableContents

object ComponentUtils {
    @JvmStatic
    fun isTranslationResolvable(component: Component?): Boolean {
        val contents = component?.contents as? TranslatableContents ?: return true
        return Language.getInstance().getOrDefault(contents.key, MISSING) != MISSING
    }

    private const val MISSING = "\u0000missing"
}
