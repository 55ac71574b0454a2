// Stand-in for OneConfig's menu separator (the maker's library, not served): a thin line between
// two groups of a menu.
package org.melmevik.oneconfig.api.ui.v1.components

object MenuSeparator : MenuEntry
