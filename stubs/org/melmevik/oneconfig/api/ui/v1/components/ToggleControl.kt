// Stand-in for OneConfig's toggle controls (the maker's library, not served): a toggle row drawn
// with a check box or a switch.
package org.melmevik.oneconfig.api.ui.v1.components

enum class ToggleControl { Checkbox, Switch }
