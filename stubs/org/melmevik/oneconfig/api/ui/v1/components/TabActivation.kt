// Stand-in for OneConfig's tab activation (the maker's library, not served): a tab is picked when
// it gets keyboard focus, or only when it is clicked (or Enter is pressed on it).
package org.melmevik.oneconfig.api.ui.v1.components

enum class TabActivation { Automatic, Manual }
