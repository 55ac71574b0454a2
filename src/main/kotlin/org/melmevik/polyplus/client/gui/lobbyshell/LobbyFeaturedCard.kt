/*
 * Renders the main menu's corner card in Compose, choosing between a one-time offer to switch to
 * the vanilla main menu and a sponsored featured-server card. LobbyCornerCard keeps a local flag
 * seeded from PolyPlusConfig and swaps to the featured card once the offer is dismissed. The
 * featured card follows FeaturedServers.state, picks the current server through
 * MainMenuFeaturedServer, gets a ServerData for it from lobby.servers and pings that data in a
 * keyed effect. CardStatus then turns that ServerData into a colored status line, and the join
 * button hands the same ServerData back to the lobby.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.MainMenuFeaturedServer
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.rememberRemoteImage
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary

/**
 * The same size is used for the remote campaign image and the ServerIcon fallback, so the row
 * keeps its height whichever one is drawn.
 */
private val CardIconSize = 56.dp

/**
 * Shared by both offer buttons and the featured call-to-action button, so the two cards line up in
 * height.
 */
private val CardActionHeight = 40.dp
private val CardActionLabel = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium)

/**
 * One point smaller than CardActionLabel; each offer button gets only half the row width through
 * weight(1f).
 */
private val OfferActionLabel = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)

/**
 * Inner padding for both cards.
 */
private val CardGutter = 12.dp

/**
 * Sets the opacity of socialTextPrimary for the default status text and for the trailing ping
 * text.
 */
private const val CARD_DETAIL_ALPHA = 0.82f

/**
 * The main menu's corner card: the vanilla offer until it is dismissed, then the featured server card.
 */
@Composable
fun LobbyCornerCard(lobby: LobbyShell, modifier: Modifier) {
    // Whether the vanilla offer is still pending.
    var offered by remember { mutableStateOf(!PolyPlusConfig.vanillaOfferDismissed) }
    // The flag is seeded from config only on first composition because of remember. After that it
    // is flipped locally, so the card swaps at once without re-reading config.
    if (offered) {
        VanillaOfferCard(modifier) {
            // Persists the dismissal first, then flips the local flag so this composition moves to
            // the featured card.
            MainMenuReplacement.dismissVanillaOffer()
            offered = false
        }
    } else {
        // This may draw nothing at all when there is no current featured server or campaign.
        FeaturedLobbyCard(lobby, modifier)
    }
}

// Offers switching to the vanilla main menu instead of this lobby.
@Composable
private fun VanillaOfferCard(modifier: Modifier, onDismiss: () -> Unit) {
    // Uses the same width and panel() treatment as the featured card, so both fill the same corner
    // slot.
    Box(modifier.width(LobbyLayout.unitWidth).panel()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(CardGutter),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all leftover width. This keeps the close button
                // pinned right, and a long title ellipsizes on one line instead of wrapping.
                Text(
                    "Prefer vanilla Minecraft?",
                    Modifier.weight(1f),
                    style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )

                // The close icon calls the same onDismiss as "Keep Gala Client", so both only hide
                // the offer.
                IconButton(
                    icon = "assets/polyplus/mainmenu/x-close.svg",
                    description = "Dismiss",
                    onClick = onDismiss,
                    modifier = Modifier.size(28.dp),
                    tooltipPlacement = TooltipPlacement.BelowStart
                )
            }

            Text(
                "Switch to the Gala Client v1 main menu with Minecraft's own pause screen and startup. To return, press the Gala Client " +
                    "logo in the top right of that menu.",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small
            )

            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A single shape instance is shared by both buttons.
                val shape = OneConfigTheme.shape(12.dp)
                TextButton(
                    text = "Keep Gala Client",
                    onClick = onDismiss,
                    modifier = Modifier
                        .weight(1f)
                        .height(CardActionHeight),
                    style = ControlStyle.Tinted,
                    size = ControlSize.Large,
                    clip = true,
                    textStyle = OfferActionLabel,
                    shape = shape
                )
                // This is the only action here that does not call onDismiss. The offered flag
                // stays true, and the switch is left to MainMenuReplacement.useVanillaOffer.
                TextButton(
                    text = "Use vanilla Minecraft",
                    onClick = MainMenuReplacement::useVanillaOffer,
                    modifier = Modifier
                        .weight(1f)
                        .height(CardActionHeight),
                    style = ControlStyle.Tinted,
                    size = ControlSize.Large,
                    clip = true,
                    textStyle = OfferActionLabel,
                    shape = shape
                )
            }
        }
    }
}

/**
 * Returns early without drawing when no featured server is current or the server carries no
 * campaign. An early return is allowed in a composable and simply emits nothing.
 */
@Composable
private fun FeaturedLobbyCard(lobby: LobbyShell, modifier: Modifier) {
    // collectAsState recomposes this card on every new snapshot, so the chosen server and campaign
    // can change while the menu is open.
    val snapshot by FeaturedServers.state.collectAsState()
    val server = MainMenuFeaturedServer.current(snapshot) ?: return
    val campaign = server.featured ?: return

    // One ServerData per featured server, pinged whenever it changes.
    val servers = lobby.servers
    // A new ServerData is built only when the id or address changes, and other server changes
    // reuse it. The LaunchedEffect below is keyed on this instance, so the ping starts once per
    // new ServerData, and a change of instance cancels the previous effect and starts a new one.
    val data = remember(server.id, server.address) { servers.dataFor(server) }
    val revision = servers.revision
    LaunchedEffect(data) { servers.ping(data) }

    // Prefer the campaign image, falling back to the server's catalog icon.
    val imageUrl = campaign.imageUrl ?: FeaturedServers.iconUrl(server.id)
    // The result is nullable. While it is null, the server's own icon is drawn instead.
    val catalogIcon = rememberRemoteImage(imageUrl)

    // Decides below whether the sponsored row shows a close button.
    val dismissible = MainMenuFeaturedServer.isDismissible(server)

    Box(modifier.width(LobbyLayout.unitWidth).panel()) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(CardGutter),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Sponsored label, with a dismiss button when the server allows it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "SPONSORED",
                    modifier = Modifier.weight(1f),
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.caption.copy(
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.2.sp
                    ),
                    maxLines = 1,
                    softWrap = false
                )

                if (dismissible) {
                    IconButton(
                        icon = "assets/polyplus/mainmenu/x-close.svg",
                        description = "Dismiss",
                        onClick = { MainMenuFeaturedServer.dismiss(server) },
                        modifier = Modifier.size(28.dp),
                        tooltipPlacement = TooltipPlacement.BelowStart
                    )
                }
            }

            // Encapsulate the icon and text fields with spacing
            Row(
                Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Rounding and shadows for the icons
                val shape = OneConfigTheme.shape(12.dp)
                // The shadow is applied only when the theme enables shadows; otherwise the plain
                // Modifier adds nothing.
                val shadowing = if (OneConfigTheme.current.shadowEnabled)
                    Modifier.shadow(
                        elevation = 8.dp,
                        shape = shape,
                        ambientColor = OneConfigTheme.current.shadowColor,
                        spotColor = OneConfigTheme.current.shadowColor
                    )
                else
                    Modifier

                // Either the catalog icon or the server's own icon
                Box(shadowing) {
                    if (catalogIcon != null) {
                        // Clipping comes before the background and border, so the fill and outline
                        // follow the rounded shape. Crop fills the whole square even when the
                        // image's aspect ratio differs.
                        Image(
                            bitmap = catalogIcon,
                            contentDescription = null,
                            modifier = Modifier
                                .size(CardIconSize)
                                .clip(shape)
                                .background(OneConfigTheme.current.componentBackground)
                                .border(1.dp, socialBorderColor, shape),
                            contentScale = ContentScale.Crop,
                            filterQuality = FilterQuality.Medium
                        )
                    } else {
                        ServerIcon(data, revision, CardIconSize)
                    }
                }

                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The name stays on one line and ellipsizes, so a long name cannot push the
                    // status line down.
                    Text(
                        server.name,
                        style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                    CardStatus(data, revision)
                }
            }

            // A blank description, meaning empty or whitespace only, hides the text entirely
            // instead of leaving an empty gap, and a long one is capped at two lines.
            if (campaign.description.isNotBlank()) {
                Text(
                    campaign.description,
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Joining uses the same ServerData instance that was pinged above, not a fresh one
            // built from the address.
            val ctaLabel = campaign.ctaLabel
            val shape = OneConfigTheme.shape(12.dp)
            TextButton(
                text = ctaLabel,
                onClick = { lobby.join(data) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CardActionHeight),
                style = ControlStyle.Tinted,
                size = ControlSize.Large,
                textStyle = CardActionLabel,
                shape = shape
            )
        }
    }
}

// Status of the featured server: offline, incompatible, online with ping, or still checking.
@Composable
private fun CardStatus(data: ServerData, revision: Int) {
    ServerRevisions.of(data) // Reads this server's revision.
    // Branch order matters because a failed ping wins over any state. A ServerData still marked
    // SUCCESSFUL from an earlier ping therefore shows "Offline" once LobbyServers reports failure.
    // Any state other than INCOMPATIBLE or SUCCESSFUL falls through to "Checking status...".
    when {
        LobbyServers.failed(data) -> CardStatusLine(socialDangerColor, "Offline", color = socialDangerText)

        data.state() == ServerData.State.INCOMPATIBLE ->
            CardStatusLine(socialDangerColor, "Incompatible, " + Platform.i18n().getUnformattedText(data.version))

        data.state() == ServerData.State.SUCCESSFUL -> {
            // Without a player list this reads just "Online". Otherwise the count is grouped by
            // %,d in the default locale, so 12345 online players gives "12,345 online".
            val players = data.players?.let { "%,d online".format(it.online()) } ?: "Online"
            // The ping goes in the trailing slot, so 42 ms renders as "42 ms" after the player
            // count.
            CardStatusLine(socialSuccessColor, players, color = socialTextPrimary, trailing = "${data.ping} ms")
        }

        else -> CardStatusLine(OneConfigTheme.current.mutedText, "Checking status...")
    }
}

/**
 * Draws an 8dp colored dot, the main text and an optional trailing detail in one row. The default
 * text color is socialTextPrimary at CARD_DETAIL_ALPHA opacity.
 */
@Composable
private fun CardStatusLine(
    dot: Color,
    text: String,
    color: Color = socialTextPrimary.copy(alpha = CARD_DETAIL_ALPHA),
    trailing: String? = null
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier
            .size(8.dp)
            .clip(OneConfigTheme.current.circleShape)
            .background(dot))
        // weight(1f, false) lets the text take only the width it needs, up to what is left. The
        // trailing ping has no weight, so the Row measures it first and it always keeps its full
        // width. A long main text is therefore the one that ellipsizes, and the ping sits right
        // after it instead of at the far edge.
        Text(
            text,
            Modifier.weight(1f, false),
            color = color,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
        if (trailing != null) {
            // Secondary detail such as the ping.
            Text(
                trailing,
                color = socialTextPrimary.copy(alpha = CARD_DETAIL_ALPHA),
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}
