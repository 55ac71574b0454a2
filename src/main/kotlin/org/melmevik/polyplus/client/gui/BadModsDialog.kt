/*
 * Shows a modal warning that lists each entry in BadMods.warnings as a card, and shows nothing
 * when that list is empty. BadModsDialog wraps the content in a ModalDialog and a scrollable
 * DialogBody. BadModsContent then lays out a title, an explanation, a height-capped list of cards
 * and two buttons. Closing the modal and pressing OK both call BadMods.dismiss, while "Don't show
 * again" calls BadMods.ignoreShown.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.features.BadMods
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
fun BadModsDialog() {
    // The list is read on every composition, so the early return below drops the whole dialog
    // whenever BadMods reports no warnings.
    val warnings = BadMods.warnings
    if (warnings.isEmpty()) return

    ModalDialog(
        onDismiss = remember { BadMods::dismiss },
        width = 480.dp,
    ) {
        DialogBody {
            BadModsContent(
                warnings = warnings,
                onDismiss = remember { BadMods::dismiss },
                onDisable = remember { BadMods::ignoreShown },
            )
        }
    }
}

/**
 * weight(1f, false) lets the scroll area take up to the column's remaining height without forcing
 * it to fill that space, so short content stays compact.
 */
@Composable
internal fun ColumnScope.DialogBody(content: @Composable ColumnScope.() -> Unit) {
    ScrollContainer(
        modifier = Modifier.weight(1f, false),
        scrollState = rememberScrollState(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/**
 * Lays out the body in order: title, explanation, card list and button row, spaced 16dp apart by
 * DialogBody.
 */
@Composable
internal fun ColumnScope.BadModsContent(
    warnings: List<BadMods.Warning>,
    onDismiss: () -> Unit,
    onDisable: () -> Unit,
) {
    // The title picks its wording from the count: one warning gives "Problematic mod detected",
    // and three give "3 problematic mods detected".
    DialogTitle(
        if (warnings.size == 1) "Problematic mod detected" else "${warnings.size} problematic mods detected"
    )
    Text(
        text = "These mods are known to cause crashes or conflicts with Gala Client. We recommend removing them.",
        color = socialTextSecondary,
        style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal),
    )
    // Caps the card list at 320dp. Longer lists scroll on their own inside the outer scroll area.
    ScrollContainer(
        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
        scrollState = rememberScrollState(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            warnings.forEach { BadModCard(it) }
        }
    }
    // Both buttons have weight 1f, so they split the row's width equally.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(
            text = "Don't show again",
            onClick = onDisable,
            modifier = Modifier.weight(1f),
            size = ControlSize.Large,
        )
        TextButton(
            text = "OK",
            onClick = onDismiss,
            modifier = Modifier.weight(1f),
            size = ControlSize.Large,
            style = ControlStyle.Primary,
        )
    }
}

/**
 * One warning is drawn as a rounded, tinted block with its name, its message and an optional
 * button for an alternative.
 */
@Composable
private fun BadModCard(warning: BadMods.Warning) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(socialFieldShape)
            .background(socialControlBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = warning.name,
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            text = warning.message,
            color = socialTextSecondary,
            style = OneConfigTheme.current.typography.small,
        )
        // alternative is destructured into title and slug, and the button appears only when
        // alternative is non-null. remember(slug) rebuilds the click lambda only when the slug
        // changes.
        warning.alternative?.let { (title, slug) ->
            val openAlternative = remember(slug) {
                { ClientPlatform.openUri("https://modrinth.com/mod/$slug") }
            }
            TextButton(
                text = "Get $title",
                onClick = openAlternative,
                modifier = Modifier.fillMaxWidth(),
                size = ControlSize.Large,
            )
        }
    }
}
