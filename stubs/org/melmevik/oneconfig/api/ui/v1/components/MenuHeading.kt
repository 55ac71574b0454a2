// Stand-in for OneConfig's menu heading (the maker's library, not served): a small muted title over
// the rows of a menu that follow it.
package org.melmevik.oneconfig.api.ui.v1.components

class MenuHeading(val text: String) : MenuEntry
