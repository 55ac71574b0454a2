// Stand-in for OneConfig's menu entry (the maker's library, not served): one row of a menu.
package org.melmevik.oneconfig.api.ui.v1.components

interface MenuEntry
