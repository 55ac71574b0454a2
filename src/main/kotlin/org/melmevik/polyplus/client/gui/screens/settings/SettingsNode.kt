package org.melmevik.polyplus.client.gui.screens.settings

/**
 * Provider may be null; tabs without one add nothing to providers.
 */
class SettingsNode(val entry: SettingsEntry, val provider: SettingsEntryProvider?, val tabs: List<SettingsTab>) {
    /** Stable id of the sidebar entry. */
    val id: String get() = entry.id

    /** The distinct providers behind this row's tabs. */
    val providers: List<SettingsEntryProvider>
        get() = tabs.mapNotNull { it.provider }.distinct()
}
