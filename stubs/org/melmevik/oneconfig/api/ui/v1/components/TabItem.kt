// Stand-in for OneConfig's tab entry (the maker's library, not served): one tab of a tab row, its
// value, label, optional icon, an optional badge or dot, and an optional tooltip.
package org.melmevik.oneconfig.api.ui.v1.components

data class TabItem<out T>(
    val value: T,
    val label: String,
    val icon: String? = null,
    val badge: String? = null,
    val dot: String? = null,
    val tooltip: String? = null,
)
