/*
 * Shows a modal dialog that collects a group name and a set of friends, then passes both to
 * onCreate. The name and the selection are remembered local state. Each friend row toggles its
 * player string in or out of the selection set. When Create is clicked, it reads both values,
 * trims the name and turns the set into a list. Create stays disabled until the name has non-blank
 * text and at least one friend is picked.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtonLayout
import org.melmevik.oneconfig.api.ui.v1.components.ItemSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.social.PlayerNamesRepository

@Composable
internal fun CreateGroupDialog(
    friends: List<Friend>,
    onCreate: (name: String, players: List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // A set keeps each player once. Each toggle assigns a new set, so Compose sees a changed value
    // and recomposes the rows.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // The Create lambda is only rebuilt when onCreate changes, but it still sees the latest input.
    // It reads name and selected through their state delegates when it runs, not when it is
    // created.
    ModalDialog(
        onDismissRequest = onDismiss,
        title = {},
        buttons = {
            TextButton("Cancel", "assets/polyplus/mainmenu/x-close.svg", onDismiss, Modifier.weight(1f), size = ControlSize.Large)
            TextButton("Create", "assets/polyplus/mainmenu/user-plus-01.svg", remember(onCreate) { { onCreate(name.trim(), selected.toList()) } },
                Modifier.weight(1f), enabled = name.isNotBlank() && selected.isNotEmpty(), style = ControlStyle.Primary, size = ControlSize.Large)
        },
        buttonLayout = DialogButtonLayout.Fill,
    ) {
        // The setter lambda is remembered with no keys, because it always writes the same state.
        // Input is capped at 32 characters.
        TextField(value = name, onValueChange = remember { { name = it } }, placeholder = "Group name",
            leadingIcon = "assets/polyplus/mainmenu/edit-02.svg",
            size = ControlSize.Large, maxLength = 32, textSize = 14.sp)
        SectionHeader("Members")
        if (friends.isEmpty()) {
            // With an empty friend list there is nothing to select, so Create can never become
            // enabled.
            DialogHint("Add some friends first", Modifier.height(120.dp))
        } else {
            // The list has a fixed height of 240 dp and scrolls only vertically, so a long friend
            // list does not grow the dialog.
            ScrollContainer(rememberScrollState(), Modifier.fillMaxWidth().height(240.dp), horizontal = false) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    friends.forEach { friend ->
                        val isSel = friend.player in selected
                        // The same display string is the visible label and is also passed to
                        // selectableRow.
                        val display = PlayerNamesRepository.nameOr(friend.player)
                        val ink = SelectionDefaults.itemContentColor(isSel)
                        // The toggle is keyed on isSel because it captures that value. Without the
                        // key, after a first click set isSel to true, the old lambda would add the
                        // player again instead of removing it.
                        Row(
                            Modifier.fillMaxWidth().height(44.dp)
                                .selectableRow(isSel, remember(isSel, friend) {
                                    // Toggle this friend's membership in the selection
                                    { selected = if (isSel) selected - friend.player else selected + friend.player }
                                }, display, socialFieldShape)
                                .padding(horizontal = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SocialAvatar(friend.player, 26.dp)
                            Text(display, modifier = Modifier.weight(1f), color = ink,
                                style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal))
                            // In Accent style the check icon matches the row's content colour; in
                            // any other style it uses the theme accent.
                            if (isSel) ThemedIcon("assets/polyplus/mainmenu/check.svg", if (SelectionDefaults.itemStyle == ItemSelectionStyle.Accent) ink else OneConfigTheme.accent, 16.dp)
                        }
                    }
                }
            }
        }
    }
}
