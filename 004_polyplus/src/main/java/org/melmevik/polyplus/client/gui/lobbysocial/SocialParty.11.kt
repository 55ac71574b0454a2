package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * Lists the default entry first, then each device; the entry equal to current is marked selected,
 * and picking it stores it as the input or output device.
 */
@Composable
private fun ColumnScope.DeviceOptionItems(
    options: List<String>,
    input: Boolean,
    current: String,
    onPicked: () -> Unit,
) {
    // The empty entry stands for the system default device.
    (listOf("") + options).forEach { option ->
        MenuItem(
            PartyAudio.deviceLabel(option.ifBlank { "Default" }),
            remember(input, option, onPicked) {
                {
                    if (input) {
                        PartyVoiceSettings.setInputDevice(option)
                    } else {
                        PartyVoiceSettings.setOutputDevice(option)
                    }
                    // onPicked runs only after the choice is stored.
                    onPicked()
                }
            },
            size = MenuItemSize.Compact,
            selected = option == current,
        )
    }
}

/**
 * A non-null problem switches the dialog to its error form: this title, the problem text in the
 * danger colour, and only a Close button.
 */
@Composable
private fun LeaveWorldTitle(problem: String?) {
    DialogTitle(if (problem != null) "Can't join" else "Leave this world?")
}

@Composable
private fun RowScope.LeaveWorldButtons(problem: String?, pending: PartyJoin.Pending) {
    // remember with no keys keeps one callback across recompositions.
    TextButton(
        if (problem != null) "Close" else "Cancel",
        remember { PartyJoin::cancel },
    )
    // Without a problem, confirm stays disabled and reads "Checking..." until pending.ready is
    // true.
    if (problem == null) {
        TextButton(
            if (pending.ready) "Leave and join" else "Checking...",
            remember { PartyJoin::confirm },
            style = ControlStyle.Primary,
            enabled = pending.ready,
        )
    }
}

@Composable
private fun ColumnScope.LeaveWorldBody(problem: String?, pending: PartyJoin.Pending) {
    Text(
        problem ?: leaveWorldText(pending),
        color = if (problem != null) socialDangerText else OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.body,
    )
}

fun onInvitePolicyPicked(it: PartyInvitePolicy) {
    PartyRepository.setInvitePolicy(it)
}
