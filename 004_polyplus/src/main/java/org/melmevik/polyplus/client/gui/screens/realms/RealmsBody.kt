package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.class_8647
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid

private val CardMinWidth = 280.dp
private val BannerHeight = 92.dp
private val OwnerHead = 40.dp
private val MotdHeight = 34.dp
private val RowHeight = 64.dp
private val RowHead = 40.dp
private val FriendHead = 18.dp
private val RowGap = 6.dp
private const val MAX_FRIEND_HEADS = 3

// Wash retained around the sampled unicolor.
private const val STRIP_WASH = 0.3f

// Banner gradient alpha: stronger at the top, fainter at the bottom.
private const val BANNER_TOP_ALPHA = 0.85f
private const val BANNER_LOW_ALPHA = 0.35f
private const val EXPIRED_IMAGE_ALPHA = 0.45f
private const val MARK_ALPHA = 0.4f

// Per-realm hue derivation.
private const val HUE_STEP = 47L
private const val HUE_SHIFT = 48f
private const val FULL_TURN = 360f

private const val USERS_ICON = "assets/polyplus/mainmenu/users-01.svg"
private const val CONFIGURE_ICON = "assets/polyplus/mainmenu/settings-02.svg"
private const val INVITE_ICON = "assets/polyplus/mainmenu/user-plus-01.svg"
private const val INVITES_ICON = "assets/polyplus/mainmenu/log-in-04.svg"
private const val OFFLINE_ICON = "assets/polyplus/mainmenu/globe-01.svg"

@Composable
fun RealmsBody(screen: RealmsShellScreen) {
    val availability = screen.availability
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(PageGrid.gap)) {
        when {
            // Null means the availability check has not finished, so a loading block is shown.
            availability == null -> StateBlock("Checking Realms", loading = true)
            // Any status other than this one shows the unavailable view. The toolbar, notices and
            // lists render only when it matches.
            availability.`comp_1593`() != class_8647.class_8649.field_45185 ->
                Unavailable(screen, availability)
            else -> {
                Toolbar(screen)
                // Keying each notice by its id keeps its composition state with that notice, so
                // dismissing or reordering notices does not move state onto another card.
                screen.notices.forEach { key(it.id) { NoticeCard(screen, it) } }
                when (screen.tab) {
                    RealmsTab.Realms -> RealmList(screen)
                    RealmsTab.Invites -> InviteList(screen)
                }
            }
        }
    }

    // The dialog sits outside the Column, so it shows whichever branch is active. Dismissing
    // clears `leaving`, which closes it.
    screen.leaving?.let { pending ->
        ConfirmDialog(
            title = "Leave ${pending.field_22601 ?: "this realm"}?",
            text = "You'll need a new invite to join again.",
            confirmLabel = "Leave",
            onConfirm = { screen.leave(pending) },
            onDismiss = { screen.leaving = null },
            destructive = true,
        )
    }
}
