// Stand-in for OneConfig's selected-item looks (the maker's library, not served): a selected row
// filled in the accent colour with light text on it, or (subtle) in the control colour with the
// usual text.
package org.melmevik.oneconfig.api.ui.v1.components

enum class ItemSelectionStyle { Subtle, Accent }
