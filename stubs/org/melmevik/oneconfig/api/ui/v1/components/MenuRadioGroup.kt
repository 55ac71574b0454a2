// Stand-in for OneConfig's radio group of a menu (the maker's library, not served): one row a
// choice, the selected one checked; picking one hands it to onSelect and, unless keepOpen, closes
// the menu.
package org.melmevik.oneconfig.api.ui.v1.components

class MenuRadioGroup<T>(
    val options: List<T>,
    val selected: T,
    val label: (T) -> String,
    val onSelect: (T) -> Unit,
    val keepOpen: Boolean = false,
) : MenuEntry
