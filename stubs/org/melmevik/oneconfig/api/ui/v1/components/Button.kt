// Stand-in for OneConfig's slot button (the maker's library, not served): a clickable box of its
// type and size holding the caller's content, lighter while hovered.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: ButtonType = ButtonType.Secondary,
    size: ComponentSize = ComponentSize.M,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val theme = OneConfigTheme.current
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val tone = when (type) {
        ButtonType.Primary -> theme.primary
        ButtonType.Danger -> theme.danger
        else -> theme.control
    }
    val fill = if (type == ButtonType.Ghost && !hovered) Color.Transparent else if (hovered && enabled) tone.copy(alpha = 0.8f) else tone
    Row(
        modifier.height(size.control.height).background(fill, theme.buttonShape)
            .hoverable(interaction).focusRing(theme.buttonShape).clickable(interaction, null, enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
