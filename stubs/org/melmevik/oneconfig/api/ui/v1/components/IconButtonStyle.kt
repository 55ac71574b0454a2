// Stand-in for OneConfig's icon button looks (the maker's library, not served): bare, framed with a
// faint fill and a border, or with a faint border only.
package org.melmevik.oneconfig.api.ui.v1.components

enum class IconButtonStyle { Plain, Framed, Hairline }
