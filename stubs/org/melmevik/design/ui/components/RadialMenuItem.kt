// Stand-in for org.melmevik.design's radial menu entry (the maker's library, not served): one slice
// of a radial menu, its label, icon, an optional note shown in the hub while it is aimed at, and
// whether it can be picked.
package org.melmevik.design.ui.components

class RadialMenuItem(val label: String, val icon: String?, val note: String? = null, val enabled: Boolean = true)
