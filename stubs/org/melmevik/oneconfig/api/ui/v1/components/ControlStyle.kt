// Stand-in for OneConfig's control styles (the maker's library, not served): primary buttons are
// drawn in the theme's accent colour, secondary ones in its control colour.
package org.melmevik.oneconfig.api.ui.v1.components

enum class ControlStyle { Primary, Secondary }
