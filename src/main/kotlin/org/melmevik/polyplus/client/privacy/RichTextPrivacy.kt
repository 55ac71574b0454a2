package org.melmevik.polyplus.client.privacy

import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents

/**
 * Kotlin objects initialise on first access, so warmUp forces that load early.
 */
object RichTextPrivacy {
    // No-op; calling it only makes sure the object is loaded.
    fun warmUp() {}

    /**
     * The text a server may see back from an editor: [resolved] when [text] holds no translation
     * key; otherwise each key reads as its unblocked translation (the game's own), or as the key
     * itself, so that keys only an installed mod translates tell the server nothing.
     */
    @JvmStatic
    fun unresolved(text: Component, resolved: String): String {
        if (!translates(text)) return resolved
        val unblocked = Language.getInstance() as? UnblockedTranslationsAccess
        return buildString { appendUnresolved(text, unblocked) }
    }

    private fun translates(text: Component): Boolean =
        text.contents is TranslatableContents || text.getSiblings().any(::translates)

    private fun StringBuilder.appendUnresolved(text: Component, unblocked: UnblockedTranslationsAccess?) {
        val contents = text.contents
        append(if (contents is TranslatableContents) unblocked?.`polyplus$unblockedTranslation`(contents.key) ?: contents.key else contents.resolve())
        text.getSiblings().forEach { appendUnresolved(it, unblocked) }
    }
}
