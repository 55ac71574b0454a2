package org.melmevik.polyplus.client.gui.screens.settings

/** One searchable row inside a page. [detail] is matched by search in
 * addition to the label; [focus] identifies the row. */
class SettingsSearchItem(
    val label: String,
    val detail: String? = null,
    val section: String? = null,
    val focus: String? = null,
    val query: String? = null,
)
