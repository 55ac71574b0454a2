package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.MainMenuFeaturedServer

@Composable
private fun FeaturedServerCard(
    modifier: Modifier,
    pingTick: Int,
    actions: MenuActions,
) {
    val featuredList by FeaturedServers.state.collectAsState()
    // With no current featured server, or one without a campaign, the card renders nothing.
    val server = MainMenuFeaturedServer.current(featuredList) ?: return
    val campaign = server.featured ?: return
    // Keyed on id and address so the entry is rebuilt only when the server changes. Other
    // recompositions keep the same instance, so the ping effect below is not restarted.
    val entry = remember(server.id, server.address) { MainMenuFeaturedServer.serverData(server) }
    // Pings run in this composition's scope. They are cancelled when the card leaves the screen
    // and restarted when the entry changes.
    LaunchedEffect(entry) { MainMenuServerPings.start(this, listOf(entry)) }
    // Prefer the campaign artwork, then the catalog icon, before falling back to the server favicon
    val remote = rememberRemoteImage(campaign.imageUrl ?: FeaturedServers.iconUrl(server.id))
    val favicon = rememberFavicon(entry.iconBytes)
    Column(
        modifier = modifier
            .width(300.dp)
            .menuFrost(OneConfigTheme.current.modCardShape, menuCardRadius, OneConfigTheme.current.modCardBackground, false)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "SPONSORED",
                color = socialTextSecondary,
                style = OneConfigTheme.current.typography.caption.copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.8.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // Pushes the dismiss button to the right edge.
            Spacer(Modifier.weight(1f))
            if (MainMenuFeaturedServer.isDismissible(server)) {
                DismissButton { MainMenuFeaturedServer.dismiss(server) }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A loaded remote image wins, and the favicon is shown until or unless it arrives.
            CardThumbnail(remote ?: favicon)
            // Weight lets the text take the width left after the thumbnail, so long titles
            // ellipsize instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = campaign.title,
                    style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                Text(
                    text = campaign.description,
                    color = socialTextSecondary,
                    style = OneConfigTheme.current.typography.label.copy(fontWeight = FontWeight.Normal),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Connects with the same entry that is being pinged.
        CallToActionButton(campaign.ctaLabel) { actions.connect(entry) }
    }
}
