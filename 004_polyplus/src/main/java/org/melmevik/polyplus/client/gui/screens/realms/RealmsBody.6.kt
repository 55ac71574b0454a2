package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.minecraft.class_4877
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.RealmEntry
import org.melmevik.polyplus.client.gui.lobbyshell.RealmStatusBadge
import org.melmevik.polyplus.client.gui.lobbyshell.cardFrame
import org.melmevik.polyplus.client.social.FriendsRepository

// === Realm card ===

@Composable
private fun RealmCard(screen: RealmsShellScreen, server: class_4877, modifier: Modifier) {
    val hover = rememberHoverState()
    val mine = screen.isMine(server)
    val online = screen.onlinePlayers
    // A null player list gives an empty list here, so the card then shows zero players and no
    // friends.
    val here = if (online != null) playersIn(online, server.field_22599) else emptyList()
    val friends = here.filter { FriendsRepository.isFriend(it) }
    val entry = realmEntry(server, mine, here.size)
    // When this matches, the title shows "New realm" in place of the entry name, and the card line
    // and actions are told the same.
    val setUpNeeded = server.field_22603 == class_4877.class_4320.field_19435

    // The hover state both drives the frame styling and is fed by hoverable, so the frame reacts
    // to the pointer. Cards here are never drawn as selected.
    Column(modifier = cardFrame(modifier, selected = false, hovered = hover.hovered).hoverable(hover.interactionSource)) {
        Banner(server, entry)
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the name take only the space left after the badge, so a long
                // name is cut with an ellipsis instead of pushing the badge out.
                Text(
                    text = if (setUpNeeded) "New realm" else entry.name,
                    style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                RealmStatusBadge(entry)
            }
            // A warning replaces the detail text and switches to the danger colour.
            val names = entry.warning ?: detail(server, entry)
            Text(
                text = names,
                style = OneConfigTheme.current.typography.small,
                color = if (entry.warning != null) socialDangerText else OneConfigTheme.current.mutedText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // Fixed-height slot for the card line.
            Box(modifier = Modifier.fillMaxWidth().height(MotdHeight)) {
                // Two lines at most, so the text stays inside the fixed slot.
                Text(
                    text = cardLine(server, entry, mine, setUpNeeded),
                    style = OneConfigTheme.current.typography.small,
                    color = OneConfigTheme.current.mutedText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            PeopleLine(online = here.size, friends = friends)
            RealmActions(screen, server, mine, setUpNeeded)
        }
    }
}
