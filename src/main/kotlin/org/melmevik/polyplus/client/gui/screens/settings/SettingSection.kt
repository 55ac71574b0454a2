package org.melmevik.polyplus.client.gui.screens.settings

/**
 * A titled group of [SettingRow]s.
 */
class SettingSection(
    val title: String,
    val rows: List<SettingRow>,
)
