/*
 * Builds the edit screen for one world. It shows a header with the icon tile, an editable name and
 * metadata badges, then grouped action lists for files, maintenance and deletion, and a
 * Cancel/Save footer. The caller owns the name text: it comes in through name and changes go out
 * through onName, while the draft supplies capability flags and carries out every action. One
 * guarded save lambda is shared by the Save button and the Enter key in the name field.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.lobbyshell.relativeDayText

/**
 * Passed to the name field as maxCharacters.
 */
private const val MAX_NAME = 128

@Composable
fun EditWorldContent(draft: EditWorldDraft, name: String, onName: (String) -> Unit) = WorldContentColumn {
    // Keyed on draft, so a different draft re-reads its hasIcon. Setting this local copy to false
    // after a confirmed reset hides the icon and disables the reset action on the next
    // recomposition.
    val hasIcon = remember(draft) { mutableStateOf(draft.hasIcon) }
    val icon = if (hasIcon.value) draft.icon else null
    // A name made only of spaces counts as invalid. For example, "   " disables Save, marks the
    // field invalid and turns save into a no-op.
    val valid = name.isNotBlank()
    // This single lambda is given to both the footer Save button and the header field's onEnter,
    // so both paths apply the same blank-name guard.
    val save = { if (valid) draft.save(name) }

    // weight(1f) makes the page column take the remaining height, which keeps the footer Row below
    // it.
    PanelPageColumn(modifier = Modifier.weight(1f)) {
        EditHeader(draft, name, onName, icon, valid, save)
        SectionSpace()

        WorldBlock(title = "Files") {
            // listOfNotNull drops actions the draft cannot perform. With canBackup and
            // canResetIcon both false, the group holds only the world folder action.
            ActionGroup(listOfNotNull(
                WorldAction("link-external-01", "Open world folder", "Opens \"${draft.folder}\" in your file browser.", onClick = draft::openFolder),
                if (draft.canBackup) WorldAction("link-external-01", "Open backups folder", "Where backups of all your worlds are kept.", onClick = draft::openBackups) else null,
                if (draft.canResetIcon) WorldAction(
                    "image-01", "Reset icon",
                    if (hasIcon.value) "Go back to no icon. A new one is taken next time you play." else "This world has no icon.",
                    enabled = hasIcon.value,
                    onClick = {
                        Confirm.ask(
                            title = "Reset world icon?",
                            body = "The current icon is removed. A new one is taken the next time you play.",
                            confirmText = "Reset icon",
                            onConfirm = { draft.resetIcon(); hasIcon.value = false },
                            confirmStyle = ControlStyle.Primary,
                            icon = "assets/polyplus/mainmenu/image-01.svg",
                        )
                    },
                ) else null,
            ))
        }

        // The actions are gathered first so the whole Maintenance block, including its leading
        // spacer, is skipped when neither backup nor optimize is available.
        val maintenance = listOfNotNull(
            if (draft.canBackup) WorldAction("package-01", "Back up world", "Saves a zip copy to the backups folder.", onClick = draft::backup) else null,
            if (draft.canOptimize) WorldAction(
                "refresh-cw-01", "Optimize world",
                "Upgrades every chunk to this version. This can take a while.",
                onClick = draft::optimize,
            ) else null,
        )
        if (maintenance.isNotEmpty()) {
            SectionSpace()
            WorldBlock(title = "Maintenance") { ActionGroup(maintenance) }
        }

        SectionSpace()
        WorldBlock(title = "Danger zone") {
            // The confirmation title uses draft.name when the edited name is blank, so a cleared
            // field still names the world being deleted. Both the row text and the dialog body
            // mention backups only when canBackup is true.
            ActionGroup(listOf(
                WorldAction(
                    "trash-01", "Delete world",
                    if (draft.canBackup) "Removes the world from this computer. Backups are kept." else "Removes the world from this computer.",
                    danger = true,
                    onClick = {
                        val shown = name.ifBlank { draft.name }
                        Confirm.ask(
                            title = "Delete \"$shown\"?",
                            body = if (draft.canBackup) "The world is deleted for good. This can't be undone, but backups you made are kept."
                            else "The world is deleted for good. This can't be undone.",
                            confirmText = "Delete world",
                            onConfirm = draft::delete,
                            confirmStyle = ControlStyle.Danger,
                            icon = "assets/polyplus/mainmenu/trash-01.svg",
                        )
                    },
                ),
            ))
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel calls draft.cancel directly with no validity check, unlike Save.
        TextButton("Cancel", onClick = draft::cancel, style = ControlStyle.Ghost, size = ControlSize.Large)
        // The weighted spacer pushes Save to the right edge of the footer.
        Spacer(Modifier.weight(1f))
        TextButton("Save", onClick = save, style = ControlStyle.Primary, size = ControlSize.Large, enabled = valid)
    }
}

@Composable
private fun EditHeader(draft: EditWorldDraft, name: String, onName: (String) -> Unit, icon: ImageBitmap?, valid: Boolean, save: () -> Unit) {
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().card(WorldKit.CardRadius)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile gets the hardcore flag so it can render that state alongside the icon, which
        // may be null.
        WorldTile(image = icon, size = 88.dp, hardcore = draft.hardcore)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // invalid mirrors the same blank check that disables Save, so the field and the button
            // always agree.
            TextField(
                value = name,
                onValueChange = onName,
                modifier = Modifier.fillMaxWidth(),
                invalid = !valid,
                maxCharacters = MAX_NAME,
                placeholder = "World name",
                // Enter commits the rename.
                onEnter = save,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The mode badge appears only when draft.mode is non-null. Its tone is Danger for
                // hardcore worlds and Accent otherwise.
                draft.mode?.let { Badge(text = it, tone = if (draft.hardcore) BadgeTone.Danger else BadgeTone.Accent) }
                if (draft.commands) Badge(text = "Commands on")
                // When relativeDayText returns null, the line reads "Not played yet" instead of a
                // last-played phrase.
                val played = relativeDayText(draft.lastPlayed)?.let { "Last played $it" } ?: "Not played yet"
                // listOfNotNull drops a null version. With a version present, the played text and
                // the version are joined by a spaced dot; without one, only the played text
                // appears and no separator is added.
                val meta = listOfNotNull(played, draft.version).joinToString("  ·  ")
                // weight with fill = false lets the text take only the width it needs and shrink
                // to one ellipsized line after the badges, instead of pushing them out of the row.
                Text(
                    text = meta,
                    modifier = Modifier.weight(1f, fill = false),
                    color = theme.textColorSecondary,
                    style = theme.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}
