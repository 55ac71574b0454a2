// Stand-in for OneConfig's icon button looks (the maker's library, not served): bare, or framed
// with a faint fill and a border.
package org.melmevik.oneconfig.api.ui.v1.components

enum class IconButtonStyle { Plain, Framed }
