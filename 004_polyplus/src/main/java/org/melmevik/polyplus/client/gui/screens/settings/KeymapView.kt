/*
 * Bundles rows indexed by string, the nullable selection, a showFree flag and a selection
 * callback.
 */
package org.melmevik.polyplus.client.gui.screens.settings

internal class KeymapView(
    val index: Map<String, List<KeyBindRow>>,
    val selected: String?,
    val showFree: Boolean,
    val onSelect: (String?) -> Unit,
)
