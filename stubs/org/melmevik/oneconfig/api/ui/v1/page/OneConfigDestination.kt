// Stand-in for OneConfig's screen destinations (the maker's library, not served): where OneConfig's
// screen opens, here a mod's config page.
package org.melmevik.oneconfig.api.ui.v1.page

sealed class OneConfigDestination {
    class ModConfig(val page: OneConfigPage) : OneConfigDestination()
}
