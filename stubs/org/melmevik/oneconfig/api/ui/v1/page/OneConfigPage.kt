// Stand-in for OneConfig's settings page (the maker's library, not served): a page of the OneConfig
// screen, listed in the sidebar under its group, whose content the subclass composes.
package org.melmevik.oneconfig.api.ui.v1.page

import androidx.compose.runtime.Composable

abstract class OneConfigPage(val id: String, val title: PageText, val icon: String, val group: PageGroup) {
    /** The page's place within its group. */
    open val order: Int get() = 0

    open val showInSidebar: Boolean get() = true

    @Composable
    abstract fun Content()
}
