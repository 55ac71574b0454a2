package org.melmevik.polyplus.client.gui.screens.settings

/** Which section is selected, by id. */
data class SettingsSelection(val category: String, val tab: String? = null)
