package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * The party action for a Friends tab row, built from the current party and
 * its outgoing invites. Shows an empty spacer when there is no action.
 */
@Composable
fun PartyInvitePrompt(
    friendId: String,
    modifier: Modifier = Modifier,
    /** A row's dominant action: renders as the primary CTA (while enabled) with no leading glyph. */
    filled: Boolean = false,
) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // A null item means this friend has no party action; the spacer still fills the slot, and
    // returning early skips the button.
    val item = partyInviteItem(friendId, party, outgoing) ?: run {
        Spacer(Modifier)
        return
    }
    // A filled button drops its icon, and is styled primary only while enabled, so a disabled
    // filled button renders secondary.
    OptionalIconTextButton(
        item.label,
        item.icon.takeUnless { filled },
        item.onClick,
        modifier,
        if (filled && item.enabled) ControlStyle.Primary else ControlStyle.Secondary,
        item.enabled,
    )
}

/** Asks whether to share the pending lobby scene with the party; the answer goes back to [PartyScene]. */
@Composable
private fun PartySceneConsent() {
    // Nothing is shown while no consent prompt is pending. Dismissing counts as a refusal, since
    // it also answers the prompt.
    val offer = PartyScene.consentPrompt ?: return
    ConfirmDialog(
        title = "Share this scene?",
        body = "Show your party this spot from ${offer.label}? They'll see the blocks around it.",
        onConfirm = { PartyScene.answerConsent(true) },
        onDismiss = { PartyScene.answerConsent(false) },
        confirmIcon = "Share",
        confirmLabel = "Use a built-in scene",
    )
}

@Composable
private fun OptionalIconTextButton(
    text: String,
    icon: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    style: ControlStyle,
    enabled: Boolean,
) {
    // With no icon, the argument is left out so TextButton uses its own default instead of
    // receiving null.
    if (icon != null) {
        TextButton(text, icon = icon, onClick = onClick, modifier = modifier, style = style, size = ControlSize.Large, enabled = enabled)
    } else {
        TextButton(text, onClick = onClick, modifier = modifier, style = style, size = ControlSize.Large, enabled = enabled)
    }
}

private fun partyCellsVoice(voice: State<PartyVoice.Ui>): PartyVoice.Ui = voice.value
private fun partyCellsNames(names: State<Map<String, String>>): Map<String, String> = names.value

// Backing value of a device volume slider.
private fun deviceVolumePercent(percent: MutableState<Float>): Float = percent.value
private fun setDeviceVolumePercent(percent: MutableState<Float>, value: Float) {
    percent.value = value
}

// The slider works in percent; the stored setting is a fraction.
private fun memberVolumeChanged(player: String, percent: Float) {
    // For example, a slider at 75 stores a volume of 0.75.
    PartyVoiceSettings.setVolume(player, percent / 100f)
}

/**
 * Unlike member volume, this value reaches the setting without dividing by 100. The slider state
 * and the setting both take it; input picks input volume over output.
 */
private fun deviceVolumeChanged(input: Boolean, percent: MutableState<Float>, value: Float) {
    setDeviceVolumePercent(percent, value)
    if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
}

private fun invitePickerFriends(friends: State<List<Friend>>): List<Friend> = friends.value
private fun invitePickerMore(more: State<Boolean>): Boolean = more.value
private fun invitePickerLoading(loading: State<Boolean>): Boolean = loading.value
private fun invitePickerOutgoing(outgoing: State<List<PartyInvite>>): List<PartyInvite> = outgoing.value
private fun invitePickerNames(names: State<Map<String, String>>): Map<String, String> = names.value

private fun partyMenuDevices(devices: MutableState<Boolean?>): Boolean? = devices.value
private fun setPartyMenuDevices(devices: MutableState<Boolean?>, b: Boolean?) {
    devices.value = b
}
private fun partyDialogsVoice(voice: State<PartyVoice.Ui>): PartyVoice.Ui = voice.value
private fun partyInviteCardNames(names: State<Map<String, String>>): Map<String, String> = names.value
private fun confirmLeaveDialogPending(pending: State<PartyInvite?>): PartyInvite? = pending.value
private fun confirmLeaveDialogNames(names: State<Map<String, String>>): Map<String, String> = names.value
