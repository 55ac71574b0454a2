package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel

/**
 * Panel for adding a skin: a header with a close button, a source tab row,
 * the input fields for the chosen source, a status message and the submit button.
 */
@Composable
fun AddSkinPanel(
    onClose: () -> Unit,
    onStatus: (String) -> Unit,
    modifier: Modifier,
    framed: Boolean = true,
) {
    val t = OneConfigTheme.current
    val sources = SkinSource.entries
    // All input state is remembered per composition and is lost when the panel leaves it. A
    // reopened panel starts on Username with empty fields and the Classic model.
    val source = remember { mutableStateOf(SkinSource.Username) }
    val username = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val file = remember { mutableStateOf<File?>(null) }
    val name = remember { mutableStateOf("") }
    val model = remember { mutableStateOf(SkinModel.Classic) }
    val picking = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Read from the submit paths through an AtomicBoolean, which is safe to read from any thread.
    // It is false once the panel has left composition.
    val shown = remember { AtomicBoolean(true) }
    // The Unit key runs this once per entry into composition, so a re-entered panel is marked
    // shown again before any new submit.
    DisposableEffect(Unit) {
        shown.set(true)
        onDispose { shown.set(false) }
    }

    // When unframed, only the caller's modifier applies, with no card surface or inner padding.
    val panelMod = if (framed) {
        Modifier
            .themedSurface(kind = SurfaceKind.Card, shape = OneConfigTheme.shape(16.dp))
            .padding(16.dp)
    } else {
        Modifier
    }
    Column(
        modifier = modifier.then(panelMod),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Add skin", color = t.textColor, style = t.typography.heading, modifier = Modifier.weight(1f))
            IconButton("close", "Close", onClick = onClose, style = IconButtonStyle.Framed, size = ControlSize.Compact)
        }

        TabRow(
            tabs = sources.map { TabItem(it, it.label, it.icon) },
            selected = source.value,
            onSelect = { addSkinPanelSourceChanged(source, message, it) },
            style = TabStyle.Segmented,
        )

        // This covers every SkinSource, so adding an enum entry requires a new branch here.
        when (source.value) {
            SkinSource.Username -> FieldGroup("Minecraft username") {
                addSkinPanelUsernameField(onStatus, shown, onClose, t, username, working, source, url, file, name, model, message)
            }
            SkinSource.Url -> FieldGroup("Image URL") {
                addSkinPanelUrlField(onStatus, shown, onClose, t, url, working, source, username, file, name, model, message)
            }
            SkinSource.File -> FieldGroup("Skin file") {
                addSkinPanelFileField(t, picking, file, message)
            }
        }

        // Name and arms are offered only for URL and File sources. The username path hides these
        // fields, though their state is still passed to the helpers.
        if (source.value != SkinSource.Username) {
            FieldGroup("Name") { addSkinPanelNameField(name) }
            FieldGroup("Arms") { addSkinPanelArmsField(model) }
        }

        // A null message renders nothing, and the layout keeps no empty slot for it.
        message.value?.let { Text(it, color = t.textColorSecondary, style = OneConfigTheme.current.typography.small) }
        // Disabled while working is set, so a second click cannot start a duplicate add while one
        // is in progress.
        TextButton(
            text = if (working.value) "Adding..." else "Add skin",
            icon = "plus",
            style = ControlStyle.Primary,
            enabled = !working.value,
            onClick = { addSkinPanelSubmit(working, source, username, url, file, name, model, message, onStatus, shown, onClose) },
        )
    }
}

/** Input medium for [AddSkinPanel]. */
private enum class SkinSource(val label: String, val icon: String) {
    Username("Username", UiIcons.PERSON),
    Url("URL", UiIcons.LINK),
    File("File", UiIcons.GRID),
}

/** A titled field with consistent spacing for the add-skin options. */
@Composable
private fun FieldGroup(label: String, content: @Composable () -> Unit) {
    val t = OneConfigTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = t.textColorSecondary, style = t.typography.label)
        content()
    }
}
