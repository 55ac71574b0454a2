/*
 * Collects a flow of strings without reading the emitted values; each emission asks SettingsFocus
 * for a pending name under the keybind: prefix and applies it to the list's filter state.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class KeyBindsSectionEmitter(
    private val focus: SettingsFocus,
    private val state: KeyBindsState,
    private var query: MutableState<String>,
    private var mode: MutableState<KeyBindSearch>,
    private var view: MutableState<KeyBindView>,
    private var category: MutableState<String?>,
    private var reveal: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A focus request replaces the current search with the binding's name and clears the other filters.
        val name = focus.take("keybind:") ?: return
        // Names longer than 64 characters are searched by their first 64.
        query.value = name.take(64)
        mode.value = KeyBindSearch.Name
        view.value = KeyBindView.All
        category.value = null
        state.selectedKey = null
        // Incremented on every accepted request, so observers see a change even when the same name
        // is focused twice.
        reveal.intValue = reveal.intValue + 1
    }
}
