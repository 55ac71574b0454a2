// Stand-in for OneConfig's accessibility modifier (the maker's library, not served): what a control
// is to a screen reader (label, role, description, on/off state) and whether keyboard focus stops on
// it; the focus ring's shape is the caller's.
package org.melmevik.oneconfig.api.ui.v1.a11y

import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import org.melmevik.oneconfig.api.ui.v1.components.focusRing

fun Modifier.a11y(label: String, role: A11yRole, description: String?, checked: Boolean?, focusShape: Shape, focusable: Boolean): Modifier =
    semantics {
        contentDescription = listOfNotNull(label, description).joinToString(", ")
        role.role?.let { this.role = it }
        checked?.let { stateDescription = if (it) "On" else "Off" }
    }.focusRing(focusShape).focusable(focusable)
