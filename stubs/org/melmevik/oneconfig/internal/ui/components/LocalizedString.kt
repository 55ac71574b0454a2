// Stand-in for OneConfig's text helper (internals, not served): an option's text in the game's
// language from its translation key, else the text it was given.
package org.melmevik.oneconfig.internal.ui.components

import net.minecraft.network.chat.Component

fun localizedString(key: Any?, fallback: Any?): String {
    val translationKey = key?.toString()?.takeIf { it.isNotBlank() } ?: return fallback?.toString().orEmpty()
    val text = Component.translatable(translationKey).string
    return if (text == translationKey && fallback != null) fallback.toString() else text
}
