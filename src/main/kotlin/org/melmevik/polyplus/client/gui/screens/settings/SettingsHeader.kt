package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon

internal const val MINECRAFT_ICON = "assets/polyplus/mainmenu/minecraft/minecraft-block.svg"

/**
 * The owner shown in the eyebrow of [SettingsPageHeader] when none is passed; defaults to Minecraft.
 */
val LocalSettingsOwner: ProvidableCompositionLocal<SettingsOwner> = staticCompositionLocalOf { SettingsOwner.minecraft }

/**
 * The content-header block shared across the settings pages.
 *
 * Shows the owner eyebrow, a single-line title and an ellipsized single-line subtitle,
 * followed by the trailing [actions] slot, which may hold any content or none at all.
 */
@Composable
fun SettingsPageHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    owner: SettingsOwner = LocalSettingsOwner.current,
    actions: (@Composable RowScope.() -> Unit)? = {},
) {
    val theme = OneConfigTheme.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weight makes this column take only the width the actions leave, so the actions keep
        // their own size and long text is cut short instead of pushing them out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            OwnerEyebrow(owner = owner)
            // Unlike the subtitle, no overflow mode is set here, so a long title is not asked to
            // ellipsize.
            Text(
                text = title,
                style = theme.typography.title,
                maxLines = 1,
                softWrap = false,
            )
            Text(
                text = subtitle,
                style = theme.typography.small,
                color = theme.mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // Runs in RowScope, so callers may use weight or align on their actions; an empty slot
        // adds no gap after the column; null adds none either.
        actions?.invoke(this)
    }
}

@Composable
fun OwnerEyebrow(owner: SettingsOwner) {
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // With no icon only the name is shown, and spacedBy adds no gap before it.
        owner.icon?.let { icon ->
            if (owner.tinted) {
                ThemedIcon(icon, color = theme.mutedText, size = 12.dp)
            } else {
                // A null tint with originalColors keeps the icon's own colors; tinted owners are
                // drawn in the muted text color instead.
                Icon(icon, tint = null, modifier = Modifier.size(12.dp), originalColors = true)
            }
        }
        Text(
            text = owner.name,
            style = theme.typography.small.copy(fontWeight = FontWeight.Medium),
            color = theme.mutedText,
            maxLines = 1,
            softWrap = false,
        )
    }
}
