package org.melmevik.polyplus.client.gui.screens.settings

/** Id of the vanilla screen row for this category. */
val SettingsCategory.entryId: String get() = "minecraft:${name.lowercase()}"
