/*
 * Holds one shared composable lambda that draws the "Invite Friends" dialog title.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.DialogTitle

internal val InviteFriendsDialogTitle: @Composable () -> Unit = {
    DialogTitle("Invite Friends")
}
