/*
 * Private composable helpers and callbacks for the party social menu: voice and invite-policy
 * choices, a device picker, and the pieces of the leave-world dialog. Choices go straight to
 * PartyRepository or PartyVoiceSettings. The dialog pieces read a PartyJoin.Pending and an
 * optional problem string, and the problem string switches every piece into its can't-join form.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.DialogTitle
import org.melmevik.design.ui.components.MenuItem
import org.melmevik.design.ui.components.MenuItemSize
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.gamesocial.VoiceOptions
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * Only a leader's choice reaches the repository, so for other members picking a mode does nothing.
 */
private fun onVoiceModeChosen(leader: Boolean, mode: PartyVoiceMode) {
    if (leader) PartyRepository.setVoiceMode(mode)
}

private fun onInvitePolicyChosen(policy: PartyInvitePolicy) {
    PartyRepository.setInvitePolicy(policy)
}

private fun voiceMenuPageEffect(scope: DisposableEffectScope): DisposableEffectResult {
    return scope.voiceMenuPageOnDispose()
}

/**
 * When the effect leaves composition, voice input capture ends, so capture does not outlast the
 * voice page.
 */
private fun DisposableEffectScope.voiceMenuPageOnDispose(): DisposableEffectResult = onDispose { PartyInput.endCapture() }

@Composable
private fun voiceMenuPageOptions(voice: State<PartyVoice.Ui>) =
    VoiceOptions(voice.value, null)

@Composable
private fun ColumnScope.deviceOptionItems(
    options: List<String>,
    input: Boolean,
    onPicked: () -> Unit,
    current: String?,
) {
    // The blank entry stands for the system default device.
    (listOf("") + options).forEach { option ->
        MenuItem(
            PartyAudio.deviceLabel(option.ifBlank { "Default" }),
            remember(input, option, onPicked) {
                {
                    // The blank option is stored as the empty string, so choosing Default saves
                    // "". Because selected compares against current, a current of "" highlights
                    // Default, while a null current highlights no item.
                    if (input) PartyVoiceSettings.inputDevice = option
                    else PartyVoiceSettings.outputDevice = option
                    onPicked()
                }
            },
            size = MenuItemSize.Compact,
            selected = option == current,
        )
    }
}

@Composable
private fun leaveWorldTitle(problem: String?) {
    DialogTitle(if (problem != null) "Can't join" else "Leave this world?")
}

@Composable
private fun leaveWorldButtons(problem: String?, pending: PartyJoin.Pending) {
    val join = PartyJoin
    // Close and Cancel both call chooseStayInWorld, so dismissing the dialog always means staying.
    TextButton(
        text = if (problem != null) "Close" else "Cancel",
        onClick = join::chooseStayInWorld,
    )
    // With a problem there is nothing to confirm. Otherwise the button stays disabled and reads
    // "Checking..." until pending.ready is true.
    if (problem == null) {
        TextButton(
            text = if (pending.ready) "Leave and join" else "Checking...",
            onClick = join::chooseLeaveWorld,
            enabled = pending.ready,
            style = ControlStyle.Primary,
        )
    }
}

@Composable
private fun leaveWorldBody(problem: String?, pending: PartyJoin.Pending) {
    // A problem message replaces the normal leave text and is drawn in the danger colour instead
    // of muted text.
    Text(
        text = problem ?: leaveWorldText(pending),
        style = PolyTheme.current.typography.body,
        color = if (problem != null) socialDangerText else PolyTheme.current.mutedText,
    )
}
