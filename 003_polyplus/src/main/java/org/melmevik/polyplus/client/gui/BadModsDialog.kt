/*
 * Shows a modal warning about mods listed in BadMods.warnings, with one card per mod and two
 * buttons. BadModsDialog reads the list and renders nothing when it is empty. Otherwise it opens a
 * ModalDialog around BadModsContent. The dialog and the OK button both get BadMods.dismiss, while
 * "Don't show again" gets BadMods.ignoreShown.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.features.BadMods
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
fun BadModsDialog() {
    val warnings = BadMods.warnings
    // With no warnings, no dialog is composed at all.
    if (warnings.isEmpty()) return

    ModalDialog(
        BadMods::dismiss,
        480.dp,
        Dp.Unspecified,
        PaddingValues(24.dp),
        16.dp,
        true,
    ) {
        // ignoreShown is passed in as onDisable, so the content never calls BadMods itself and
        // takes its actions only from the callers.
        BadModsContent(warnings, BadMods::dismiss, BadMods::ignoreShown)
    }
}

@Composable
internal fun ColumnScope.BadModsContent(warnings: List<BadMods.Warning>, onDismiss: () -> Unit, onDisable: () -> Unit) {
    // The title switches on the count: one warning gives "Problematic mod detected", and three
    // give "3 problematic mods detected".
    DialogTitle(
        if (warnings.size == 1) "Problematic mod detected"
        else "${warnings.size} problematic mods detected",
    )
    SocialText(
        "These mods are known to cause crashes or conflicts with OneClient. We recommend removing them.",
        fontSize = 13.sp,
        color = socialTextSecondary,
    )

    // The list is capped at 320dp and scrolls beyond that, so a long list of warnings cannot make
    // the dialog grow without limit.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        warnings.forEach { warning -> BadModCard(warning) }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons have weight 1f, so they split the row width equally.
        TextButton("Don't show again", modifier = Modifier.weight(1f).height(38.dp), onClick = onDisable)
        TextButton("OK", modifier = Modifier.weight(1f).height(38.dp), style = ButtonStyle.Primary, onClick = onDismiss)
    }
}

@Composable
private fun BadModCard(warning: BadMods.Warning) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(socialFieldShape)
            .background(socialControlBackground)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SocialText(warning.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        SocialText(warning.message, fontSize = 12.sp, color = socialTextSecondary)
        warning.alternative?.let { (title, slug) ->
            TextButton(
                "Get $title",
                modifier = Modifier.fillMaxWidth().height(38.dp),
                onClick = remember(slug) { { ClientPlatform.openUri("https://modrinth.com/mod/$slug") } },
            )
        }
    }
}
