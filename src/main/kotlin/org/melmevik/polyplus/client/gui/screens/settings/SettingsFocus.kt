package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/** The settings body's focus, handed to the pages it composes. */
val LocalSettingsFocus = staticCompositionLocalOf { SettingsFocus() }

class SettingsFocus {
    var key by mutableStateOf<String?>(null)
    var query by mutableStateOf<String?>(null)

    /** Returns the pending query and clears the focus if the key starts with [prefix]. */
    fun take(prefix: String): String? {
        // If nothing is pending, or the key has another prefix, the focus is left as it is for its
        // owner.
        val current = key ?: return null
        if (!current.startsWith(prefix)) return null
        // The query is read before both fields are cleared, so one pending query is returned only
        // once.
        val value = query
        key = null
        query = null
        return value
    }
}
