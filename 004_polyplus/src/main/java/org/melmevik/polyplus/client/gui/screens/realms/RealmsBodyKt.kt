/*
 * Renders one pending realms invite as a card row and hands the player's answer back to the shell
 * screen. The screen owns the in-flight state: both buttons call screen.answer with this invite,
 * and the row disables them whenever the invite's id is in screen.answering.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.minecraft.class_4871
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame

// Draws one realms invitation row: the invite head, the realm name, the owner and age line,
// and the accept and decline buttons.
// Members used here but declared elsewhere in this file:
//   @Composable private fun InviteHead(invite: class_4871, size: Dp)
//   private val RowHeight: Dp
//   private val RowHead: Dp
//
@Composable
private fun InviteRow(screen: RealmsShellScreen, invite: class_4871) {
    // Both buttons read this one flag, so accept and decline lock together while an answer for
    // this invite is pending.
    val busy = invite.inviteId in screen.answering
    // The same hover state feeds the interaction source given to hoverable and the hovered flag
    // read by cardFrame, so the frame highlight follows the pointer.
    val hover = rememberHoverState()
    // The accent tint starts at 30% alpha on the left edge and fades to fully transparent on the
    // right.
    Row(
        Modifier.fillMaxWidth().height(RowHeight).cardFrame(false, hover.hovered).hoverable(hover.interactionSource)
            .background(Brush.horizontalGradient(listOf(OneConfigTheme.accent.copy(alpha = 0.30f), Color.Transparent)))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InviteHead(invite, RowHead)
        // Weight 1f gives the text column all width left after the head and buttons, so long text
        // is cut with an ellipsis instead of pushing the buttons out.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(invite.inviteRealm.ifBlank { "Realm" }, style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank owner is dropped and a null age is skipped, so with a blank owner only the
            // age shows, and with neither the line is empty.
            Text(listOfNotNull(invite.inviteOwner.takeIf { it.isNotBlank() }?.let { "From $it" }, invite.inviteAge).joinToString(" · "), color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // remember keyed on screen and invite keeps one lambda across recompositions, renewing it
        // only when either changes; false marks a decline.
        TextButton("Decline", onClick = remember(screen, invite) { { screen.answer(invite, false) } }, size = ControlSize.Large, style = ControlStyle.Ghost, enabled = !busy)
        TextButton("Accept", onClick = remember(screen, invite) { { screen.answer(invite, true) } }, size = ControlSize.Large, style = ControlStyle.Primary, enabled = !busy)
    }
}
