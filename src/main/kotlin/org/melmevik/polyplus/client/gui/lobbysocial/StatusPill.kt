// The party invite picker's status pill (005's SocialParty), declared in no part: a small rounded label
// that is also the row's button. An action pill is drawn in the accent colour, a muted one in the
// secondary text colour; a disabled pill dims and takes no clicks.
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme

@Composable
fun StatusPill(
    text: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    action: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    val theme = PolyTheme.current
    val ink = when {
        action -> theme.accent
        muted -> theme.textColorSecondary
        else -> theme.text
    }
    Box(
        modifier.clip(theme.shapes.pill).background(theme.control)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.6f)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(text, color = ink, style = theme.typography.caption)
    }
}
