package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.Popup
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Icon
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

private val CardActionLabel = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
private val CardStripHeight = 44.dp

/** The card's bottom strip showing its state + available action. */
@Composable
private fun CardStateLabel(action: CardAction) {
    val theme = OneConfigTheme.current; val color = theme.textColor
    Column(Modifier.fillMaxWidth().background(theme.chipBackground)) {
        Divider()
        // The row is 1dp short of CardStripHeight (43dp of 44dp), leaving that 1dp for the divider
        // above it.
        Row(
            Modifier.fillMaxWidth().height(CardStripHeight - 1.dp),
            Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), Alignment.CenterVertically,
        ) {
            Icon(action.icon, null, Modifier.size(16.dp), color)
            Text(action.label, color = color, style = theme.typography.body.merge(CardActionLabel), maxLines = 1)
        }
    }
}

/**
 * Rename popup anchored below a grid card while its name is edited.
 */
@Composable
internal fun RenamePopup(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit,) {
    // Theme used by the rename popup's title, divider and text styles.
    val theme = OneConfigTheme.current
    // The rename buffer starts at the current name; typing fills the input.
    val value = remember { mutableStateOf(current) }
    // Focus requester for the name field.
    val requester = remember { FocusRequester() }
    // Commit only a non-blank, changed name; dismiss either way.
    val save = remember(onDismiss, current, onSave) {
        {
            // Trimming makes a whitespace-only entry count as empty, and "  Foo " against a
            // current name of "Foo" counts as unchanged, so neither is saved.
            val trimmedValue = value.value.trim()
            if (trimmedValue.isNotEmpty() && trimmedValue != current) {
                onSave(trimmedValue)
            }
            // The popup closes even when nothing was saved, so Apply never leaves it open.
            onDismiss()
        }
    }
    // Escape closes through onDismiss, not save, so the typed buffer is dropped.
    EscapeCloses(onDismiss)
    // The popup sits below the card, aligned to its end edge, with a 4dp gap.
    val pS = rememberAnchoredPosition(Placement.BelowEnd, 4.dp)
    // The popup is focusable so that it receives keyboard input for the name field. An outside
    // dismiss request closes it without saving.
    Popup(popupPositionProvider = pS, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Column(
            Modifier
                .width(240.dp)
                .cornerRadius(8.dp)
                .background(theme.cardSecondary)
                .panelBorder(theme.onBgAlt, 8.dp, 0.9f),
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), Arrangement.spacedBy(10.dp)) {
                Text("Rename Wardrobe Slot", style = theme.typography.title.merge(TextStyle(fontSize = 14.sp)))
                Row(
                    Modifier.fillMaxWidth().height(28.dp).cornerRadius(6.dp).background(theme.card)
                        .panelBorder(theme.onBgAlt, 6.dp, 0.9f)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    Arrangement.spacedBy(4.dp), Alignment.CenterVertically,
                ) {
                    TextField(value.value, { value.value = it; false }, Modifier.weight(1f).focusRequester(requester), maxLines = 1, singleLine = true, bordered = false)
                    Icon(Flaticon.CheckAll, "Apply", Modifier.size(16.dp).padding(2.dp).onClick { save() }, theme.textColor)
                    // Cancel skips save, so the edited text is discarded.
                    Icon(Flaticon.Rubbish, "Cancel", Modifier.size(16.dp).padding(2.dp).onClick(onDismiss), theme.textColor)
                }
            }
            Divider()
            Row(
                Modifier.fillMaxWidth().color(theme.actionSurface).width(240.dp).cornerRadius(8.dp).height(46.dp),
                Arrangement.spacedBy(0.dp), Alignment.CenterVertically,
            ) {
                Button({ Icon(Flaticon.Export, null, Modifier.size(15.dp), theme.textColor) }, "Export", actionTabTint(theme), { }, Modifier.weight(1f))
                Button({ Icon(Flaticon.ArrowRotate, null, Modifier.size(15.dp), theme.textColor) }, "Change Name", actionTabTint(theme), { }, Modifier.weight(1f))
            }
        }
    }
}
