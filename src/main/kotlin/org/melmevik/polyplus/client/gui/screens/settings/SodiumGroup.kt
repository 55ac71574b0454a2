package org.melmevik.polyplus.client.gui.screens.settings

/** One option group: an optional title, its rows, then any action buttons of the same group. */
class SodiumGroup(
    val title: String?,
    val rows: List<SettingRow>,
    val actions: List<SodiumAction>,
)
