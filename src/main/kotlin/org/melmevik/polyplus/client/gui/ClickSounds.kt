package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvents
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole

/** Plays the game's UI button click, as its own buttons do. */
fun playButtonClickSound() {
    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f))
}

/**
 * Clickable with the button click sound. [label], [role] and [selected] tell the narrator what it
 * is; [shape] clips it (and so its press highlight), [mapShape] is the shape its focus takes when
 * it has none of its own.
 */
fun Modifier.clickableWithSound(
    label: String? = null,
    role: A11yRole? = null,
    selected: Boolean? = null,
    shape: Shape? = null,
    mapShape: Shape? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    val clipShape = shape ?: mapShape
    (if (clipShape != null) Modifier.clip(clipShape) else Modifier)
        .semantics {
            if (label != null) contentDescription = label
            if (selected != null) this.selected = selected
            when (role?.name) {
                "Button" -> this.role = Role.Button
                "Tab" -> this.role = Role.Tab
                "Checkbox" -> this.role = Role.Checkbox
                "Switch" -> this.role = Role.Switch
                "Link", null -> Unit
            }
        }
        .clickable(enabled = enabled) {
            playButtonClickSound()
            onClick()
        }
}

/** [clickableWithSound] given only its action. */
fun Modifier.clickableWithSound(onClick: () -> Unit): Modifier = clickableWithSound(label = null, onClick = onClick)

/** A clickable run of text (no highlight shape of its own), with the click sound. */
fun Modifier.clickableTextWithSound(onClick: () -> Unit): Modifier = clickableWithSound(label = null, onClick = onClick)
