// Stand-in for OneConfig's tab badge placement (the maker's library, not served): a tab's badge
// after its label, or raised at its corner.
package org.melmevik.oneconfig.api.ui.v1.components

enum class TabBadgePlacement { Inline, Corner }
