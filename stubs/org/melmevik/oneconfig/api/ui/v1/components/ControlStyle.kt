// Stand-in for OneConfig's control styles (the maker's library, not served): primary buttons are
// drawn in the theme's accent colour, secondary ones in its control colour, ghost ones bare until
// hovered, danger, success and warning ones in red, green and amber (outlined, or filled).
package org.melmevik.oneconfig.api.ui.v1.components

enum class ControlStyle { Primary, Secondary, Ghost, Tinted, Danger, DangerFilled, Success, Warning }
