// Stand-in for OneConfig's accessibility roles (the maker's library, not served): what a control
// is to a screen reader, as Compose's own role where it has one.
package org.melmevik.oneconfig.api.ui.v1.a11y

import androidx.compose.ui.semantics.Role

enum class A11yRole(val role: Role?) {
    Button(Role.Button),
    Checkbox(Role.Checkbox),
    Switch(Role.Switch),
    RadioButton(Role.RadioButton),
    Tab(Role.Tab),
    Option(Role.DropdownList),
    Link(null),
}
