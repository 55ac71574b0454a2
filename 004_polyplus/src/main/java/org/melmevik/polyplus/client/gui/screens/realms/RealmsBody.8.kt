package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.headShape

// region composables
private val FriendHead = 14.dp

/**
 * One line with the online count and, when there are friends, up to three
 * friend heads followed by the friend count.
 */
@Composable
private fun PeopleLine(
    online: Int,
    friends: List<UUID>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon(
            "assets/polyplus/mainmenu/users-01.svg",
            tint = OneConfigTheme.current.mutedText,
            size = 14.dp,
        )
        // Any count of zero or below reads "No one online".
        Text(
            text = if (online > 0) "$online online" else "No one online",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            softWrap = false,
        )
        // Right side of the row: up to three friend heads + a count, shown
        // only when there are friends.
        if (friends.isNotEmpty()) {
            // The weighted spacer takes all leftover width of the full-width row, pushing the
            // heads and count to the right edge. It is only added with friends, so otherwise the
            // online text simply stays left.
            Spacer(Modifier.weight(1f))
            Row(
                // Heads sit 2dp apart.
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only three heads are drawn, but the count below uses the full list, so 5 friends
                // shows 3 heads and "5 friends".
                friends.take(3).forEach {
                    PlayerHead(
                        id = it,
                        size = FriendHead,
                        shape = headShape(FriendHead),
                    )
                }
            }
            // Only exactly one friend is singular; zero never reaches here.
            Text(
                text = if (friends.size == 1) "1 friend" else "${friends.size} friends",
                color = OneConfigTheme.current.textColor,
                style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}
// endregion
