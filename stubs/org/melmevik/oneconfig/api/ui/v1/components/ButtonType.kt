// Stand-in for OneConfig's button types (the maker's library, not served): how a slot button is
// filled.
package org.melmevik.oneconfig.api.ui.v1.components

enum class ButtonType {
    Primary,
    Secondary,
    Ghost,
    Danger,
}
