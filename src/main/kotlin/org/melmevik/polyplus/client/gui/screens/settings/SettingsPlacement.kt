package org.melmevik.polyplus.client.gui.screens.settings

/**
 * Where a settings entry goes: at the end, after or before a target id, in place of one,
 * or in a tab of another category.
 */
sealed interface SettingsPlacement {
    data object End : SettingsPlacement
    data class After(val id: String) : SettingsPlacement
    data class Before(val id: String) : SettingsPlacement
    data class Replace(val id: String) : SettingsPlacement
    /**
     * The tab's position defaults to End, which places it last in that category unless another
     * placement is given.
     */
    data class TabIn(val categoryId: String, val at: SettingsPlacement = End) : SettingsPlacement
}
