// Stand-in for OneConfig's badge looks (the maker's library, not served): a faint fill in the
// tone's colour, a solid fill, a hairline outline, or a stronger tint.
package org.melmevik.oneconfig.api.ui.v1.components

enum class BadgeStyle { Soft, Solid, Hairline, Tint }
