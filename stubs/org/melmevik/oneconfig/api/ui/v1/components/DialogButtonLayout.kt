// Stand-in for OneConfig's dialog button layouts (the maker's library, not served): a dialog's
// buttons packed at its end, or sharing its full width.
package org.melmevik.oneconfig.api.ui.v1.components

enum class DialogButtonLayout { End, Fill }
