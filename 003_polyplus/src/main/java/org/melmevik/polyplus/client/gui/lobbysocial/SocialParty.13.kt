package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.social.PlayerNamesRepository

// Stores a member's volume, given in percent, as a fraction.
private fun memberVolumeSet(player: String, percent: Float) {
    // For example, 150 percent is stored as 1.5.
    PartyVoiceSettings.setVolume(player, percent / 100f)
}

/**
 * Shared drag math for volume rows: map a 0..1 bar position to a 0..200 percentage, snapped to
 * steps of 5.
 */
private fun volumeRowProgress(onChange: (Float) -> Unit, progress: Float) {
    // For example, a bar position of 0.513 gives 0.513 * 200 / 5 = 20.52, which rounds to 21
    // steps, so 105 percent is reported.
    val pct = (progress * 200f / 5f).roundToInt() * 5f
    onChange(pct)
}

private fun deviceVolumeChange(input: Boolean, percent: MutableState<Float>, value: Float) {
    // The state is updated first so the row redraws with the new value. The value is passed on
    // unscaled, unlike member volumes.
    percent.value = value
    if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
}

/**
 * Invite picker rows: each candidate friend with head, name and online state, plus an Invite
 * button, or Cancel invite while an outgoing invite to that friend is pending.
 */
@Composable
private fun ColumnScope.invitePickerRows(
    candidates: List<Friend>,
    outgoing: androidx.compose.runtime.State<List<PartyInvite>>,
    names: androidx.compose.runtime.State<Map<String, String>>,
) {
    candidates.forEach { friend ->
        val pending = outgoing.value.firstOrNull { PartyRepository.samePlayer(it.recipient, friend.player) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlayerHead(seedOf(friend.player), 28.dp, Modifier, headShape(28.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Label(
                    names.value[friend.player] ?: PlayerNamesRepository.nameOr(friend.player),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Label(if (friend.online) "Online" else "Offline", fontSize = 11.sp, color = mutedText)
            }
            if (pending != null) TextButton(text = "Cancel invite", modifier = Modifier.height(38.dp)) {
                // This cancels the exact invite object that was found for this row.
                PartyRepository.cancel(pending)
            } else {
                TextButton(
                    text = "Invite",
                    modifier = Modifier.height(38.dp),
                    style = ButtonStyle.Primary,
                ) {
                    PartyRepository.invite(friend.player)
                }
            }
        }
    }
}
