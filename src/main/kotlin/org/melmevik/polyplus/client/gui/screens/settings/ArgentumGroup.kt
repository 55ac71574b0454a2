/*
 * Bundles setting rows and actions that are drawn together as one block under an optional title.
 */
package org.melmevik.polyplus.client.gui.screens.settings

internal class ArgentumGroup(
    val title: String?,
    val rows: List<SettingRow>,
    val actions: List<ArgentumAction>,
)
