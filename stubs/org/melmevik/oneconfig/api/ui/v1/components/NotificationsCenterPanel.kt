// Stand-in for OneConfig's notifications center (the maker's library, not served): a panel listing
// this run's notifications, newest first, each coloured by its kind; a line says when there are none.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun NotificationsCenterPanel(modifier: Modifier = Modifier) {
    val theme = OneConfigTheme.current
    Column(
        modifier.width(300.dp).background(theme.surface, theme.popupShape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BasicText("Notifications", style = TextStyle(color = theme.text))
        if (Notifications.history.isEmpty()) BasicText("No notifications yet", style = TextStyle(color = theme.mutedText))
        for (note in Notifications.history.asReversed()) {
            Column(Modifier.background(note.kind.color).padding(8.dp)) {
                BasicText(note.title, style = TextStyle(color = theme.text))
                BasicText(note.message, style = TextStyle(color = theme.textColorSecondary))
            }
        }
    }
}
