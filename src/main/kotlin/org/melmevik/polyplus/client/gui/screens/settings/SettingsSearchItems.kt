package org.melmevik.polyplus.client.gui.screens.settings

/**
 * The search items of [sections]' rows: each row by its label, matched on its hint too, under its
 * section's title, focused by its key (the key its control's focus target answers to).
 */
fun searchItems(sections: List<SettingSection>): List<SettingsSearchItem> =
    sections.flatMap { section -> section.rows.map { SettingsSearchItem(it.label, it.hint, section.title, focus = it.key) } }
