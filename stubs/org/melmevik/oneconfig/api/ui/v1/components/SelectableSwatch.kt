// Stand-in for OneConfig's selectable swatch (the maker's library, not served): a colour or art
// swatch that is clicked (playing its UI sound), says its label to a screen reader, and wears an
// accent ring while selected (a faint border while outlined).
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

fun Modifier.selectableSwatch(selected: Boolean, onClick: () -> Unit, label: String? = null, outlined: Boolean = false, sound: UiSound? = null): Modifier =
    composed {
        val theme = OneConfigTheme.current
        val shape = theme.shapes.small
        val ring = when {
            selected -> Modifier.border(2.dp, theme.primary, shape)
            outlined -> Modifier.border(1.dp, theme.borderColor, shape)
            else -> Modifier
        }
        then(ring).clickable(onClickLabel = label, role = Role.RadioButton) {
            sound?.let(::playUiSound)
            onClick()
        }
    }
