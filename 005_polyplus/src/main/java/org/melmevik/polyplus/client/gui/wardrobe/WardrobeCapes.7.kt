/*
 * Draws one row of the wardrobe's cape order list for a single cape provider. The caller supplies
 * the enabled, locked and showing flags and an optional drag modifier. The row itself looks up
 * only the provider's tier through CapeSources, and it passes switch toggles to
 * capeOrderSwitchChanged.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Switch
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.cosmetics.capes.CapeProvider
import org.melmevik.polyplus.client.cosmetics.capes.CapeSources
import org.melmevik.polyplus.client.cosmetics.capes.CapeTier

// The cape order row: the lock or grid icon, the cape name, the status labels,
// the showing badge and the switch.
@Composable
private fun CapeOrderRow(
    provider: CapeProvider,
    enabled: Boolean,
    locked: Boolean,
    showing: Boolean,
    modifier: Modifier = Modifier,
    drag: Modifier = Modifier,
) {
    val theme = PolyTheme.current
    val source = CapeSources.of(provider)
    // A null source from CapeSources.of makes the safe call yield null, which does not equal
    // VIEW_ONLY, so unknown providers count as toggleable and get a switch.
    val viewOnly = source?.tier == CapeTier.VIEW_ONLY
    // The drag modifier is chained before sizing and the surface, so drag input is handled over
    // the whole row rather than only on the icon.
    Row(
        modifier = modifier.then(drag).fillMaxWidth().height(48.dp)
            .themedSurface(SurfaceKind.Card, PolyTheme.shape(10.dp), interactive = false)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (locked) "lock" else "dots-grid", null, Modifier.size(14.dp), theme.textColorSecondary)
        // Weight 1f gives the text column all leftover width, which pushes the badge and the
        // switch to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(provider.displayName, style = theme.typography.body, color = theme.textColor, maxLines = 1)
            if (locked) Text("Always first", style = theme.typography.caption, color = theme.textColorSecondary, maxLines = 1)
            // A provider that is both locked and view-only shows both captions stacked.
            if (viewOnly) Text("Always on", style = theme.typography.caption, color = theme.textColorSecondary, maxLines = 1)
        }
        // "Showing" badge for an enabled cape that is currently shown
        if (showing && enabled) {
            Badge(
                "Showing",
                Modifier.height(18.dp),
                BadgeTone.Accent,
                style = TextStyle(fontSize = 10.sp),
                contentPadding = PaddingValues(horizontal = 6.dp),
            )
        }
        // Remembering the lambda keyed on provider reuses it across recompositions and rebuilds it
        // only for a new provider; view-only rows get no switch, matching their "Always on"
        // caption.
        if (!viewOnly) Switch(checked = enabled, onCheckedChange = remember(provider) { { capeOrderSwitchChanged(provider, it) } })
    }
}
