// Stand-in for OneConfig's button look (the maker's library, not served): filled in the accent,
// filled in the control colour, or outlined.
package org.melmevik.oneconfig.api.ui.v1.components

enum class ButtonStyle { Primary, Secondary, Framed }
