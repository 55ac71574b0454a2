package org.melmevik.polyplus.client.gui.screens.settings

/** A view over a client section [entry]: its label and the provider that
 * builds its pages. */
class SettingsTab(
    val entry: SettingsEntry,
    val provider: SettingsEntryProvider?,
    val label: String,
) {
    /**
     * Read from the entry on each access, so it always matches the entry's id.
     */
    val id: String get() = entry.id
}
