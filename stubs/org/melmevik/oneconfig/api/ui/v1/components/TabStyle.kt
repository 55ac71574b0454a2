// Stand-in for OneConfig's tab row looks (the maker's library, not served): an accent line under
// the selected tab, a segmented control, or a row of chips (or pills, filled alike).
package org.melmevik.oneconfig.api.ui.v1.components

enum class TabStyle { Underline, Segmented, Chips, Pill }
