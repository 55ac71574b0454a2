package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.nio.file.Path
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel

// File picker button with the chosen file's name beside it, followed by a hint about valid skins.
@Composable
private fun skinFileRow(
    theme: OneConfigUITheme,
    picking: MutableState<Boolean>,
    file: MutableState<Path?>,
    message: MutableState<String>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label switches to "Choosing..." while picking is true. All three states go to
        // chooseFile, so the chosen file and any message are written back through them.
        TextButton(
            text = if (picking.value) "Choosing..." else "Choose file",
            icon = "folder",
            onClick = { chooseFile(picking, file, message) },
        )
        // Weight 1 gives the label whatever width the button leaves. With no file chosen it shows
        // a placeholder in the secondary colour instead of an empty label.
        CardLabel(
            text = file.value?.fileName?.toString() ?: "No file chosen",
            color = if (file.value != null) theme.textColor else theme.textColorSecondary,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
    }
    // This is outside the Row, so where it sits depends on the caller's layout.
    Text(
        "A 64×64 or 64×32 PNG skin. Adding it also puts it on.",
        color = theme.textColorSecondary,
        textStyle = OneConfigTheme.current.typography.small,
    )
}

@Composable
private fun nameField(name: MutableState<String>) {
    // Input is capped at 64 characters.
    TextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Optional",
        title = "Name",
        maxLength = 64,
        size = ControlSize.Compact,
    )
}

@Composable
private fun skinTabs(model: MutableState<SkinModel>) {
    // One tab per SkinModel entry, in declaration order. Picking a tab writes straight back into
    // model.
    TabRow(
        tabs = SkinModel.entries.map { skinModel ->
            TabItem(value = skinModel, label = skinModel.label)
        },
        value = model.value,
        onValueChange = { model.value = it },
        style = TabStyle.Segmented,
    )
}
