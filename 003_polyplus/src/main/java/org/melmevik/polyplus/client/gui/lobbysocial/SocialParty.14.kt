package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtons
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.party.PartyAudio
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyVoiceSettings

/**
 * The device rows of the device picker: a leading "Default" entry (the empty device name) followed
 * by [options]. Picking one stores it as the input or output device and calls [onPicked].
 */
@Composable
private fun ColumnScope.DeviceOptionItems(
    options: List<String>,
    current: String?,
    input: Boolean,
    onPicked: () -> Unit
) {
    (listOf("") + options).forEach { option ->
        MenuItem(
            PartyAudio.deviceLabel(option.ifBlank { "Default" }),
            null,
            null,
            MenuItemSize.Compact,
            false,
            option == current,
            true,
            null,
            Modifier,
            null,
            {
                // The input flag picks which setting this row writes; the same row list serves
                // both pickers.
                if (input) {
                    PartyVoiceSettings.inputDevice = option
                } else {
                    PartyVoiceSettings.outputDevice = option
                }
                // Runs after the device is stored, so whatever onPicked does already sees the new
                // setting.
                onPicked()
            }
        )
    }
}

/**
 * Body of the leave-world dialog. A [problem] is shown in the danger hue with only a close action;
 * otherwise the pending join is described and can be confirmed once it is ready.
 */
@Composable
private fun ColumnScope.LeaveWorldDialogContent(problem: String?, pending: PartyJoin.Pending) {
    // The title, text, colour and buttons all switch on the same problem check, so they always
    // agree.
    DialogTitle(if (problem != null) "Can't join" else "Leave this world?")
    SocialText(
        problem ?: leaveWorldText(pending),
        14.sp,
        color = if (problem != null) socialDangerText else mutedText
    )
    DialogButtons {
        // Close and Cancel both call PartyJoin.cancel; only the label changes with the problem
        // state.
        TextButton(if (problem != null) "Close" else "Cancel", Modifier.height(38.dp), PartyJoin::cancel)
        if (problem == null) {
            // The confirm button stays disabled and reads "Checking..." until the pending join is
            // ready, so confirm can't be called early.
            TextButton(
                if (pending.ready) "Leave and join" else "Checking...",
                null,
                Modifier.height(38.dp),
                ButtonStyle.Primary,
                pending.ready,
                PartyJoin::confirm
            )
        }
    }
}
