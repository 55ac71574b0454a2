package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.getSocialTextSecondary
import org.melmevik.polyplus.client.gui.getSocialOffStateBackground
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.SocialSwitch
import org.melmevik.polyplus.client.lobby.LobbyMusic

/**
 * Exhaustive over LobbyMusic with no else branch, so a new entry will not compile until it is
 * given text here.
 */
private fun musicDetail(music: LobbyMusic): String? = when (music) {
    LobbyMusic.MINECRAFT -> "The game's own menu music"
    LobbyMusic.MATCH_SCENE -> "Follows the scene and time of day"
    LobbyMusic.OFF -> "No music in the lobby"
}

// A labelled toggle row with hover feedback and a click sound; dimmed and inert while disabled.
@Composable
private fun SwitchRow(title: String, detail: String, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    val (interaction, hovered) = rememberSocialHover()
    // Keyed on enabled so the layer lambda is rebuilt only when enabled flips; a disabled row
    // draws at half opacity.
    val layer = remember<GraphicsLayerScope.() -> Unit>(enabled) {
        { alpha = if (enabled) 1f else 0.5f }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .graphicsLayer(layer)
            .rowFrame(false, hovered && enabled)
            .hoverable(interaction, enabled)
            .then(
                if (enabled) {
                    // The spoken label joins title and detail, e.g. "Music, Follows the scene and
                    // time of day", and reports checked as a switch state.
                    Modifier.clickableWithSound(
                        title + ", " + detail,
                        A11yRole.Switch,
                        checked = checked,
                        onClick = onToggle,
                    )
                } else {
                    // A plain Modifier adds nothing, so a disabled row takes no clicks and plays
                    // no sound.
                    Modifier
                }
            )
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f takes the leftover width, keeping the state text and switch against the right
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Label(title, 14.sp)
            Label(detail, 12.sp, color = getSocialTextSecondary())
        }
        Label(if (checked) "On" else "Off", 12.sp, color = getSocialTextSecondary())
        // The switch gets no callback here; toggling comes only from the row click.
        SocialSwitch(checked, 42.dp, 21.dp, getSocialOffStateBackground())
    }
}
