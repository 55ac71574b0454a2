/*
 * Fills the lobby's corner slot with one of two cards. While the vanilla offer has not been
 * dismissed, a prompt offers to switch back to vanilla; otherwise a sponsored-server invite is
 * built from the FeaturedServers state flow. The featured card resolves the current server, takes
 * its data from the lobby's servers and pings it, then shows an icon, the name, a status line and
 * a call to action that joins the server. CardStatus picks its line from the data's failure flag
 * and status value. Both cards build their buttons with CardAction.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.class_642

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.featured.FeaturedServers
import org.melmevik.polyplus.client.featured.MainMenuFeaturedServer
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberRemoteImage
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon

/** Featured/sponsored server invite shown in the lobby's corner slot. */
// Card-only tuning.
private val CardIconSize = 56.dp
/**
 * Fixed height of every CardAction button; the width comes from fillMaxWidth or from the caller's
 * weight.
 */
private val CardActionHeight = 40.dp
private val CardGutter = 12.dp

/**
 * Smaller than CardAction's 15.sp default; only the two offer buttons pass it.
 */
private val OfferActionSize = 14.sp

/**
 * Accent alpha for the button fill at rest; hovering animates the fill to CARD_ACTION_HOVER_ALPHA
 * and the border from CARD_ACTION_BORDER_ALPHA to fully opaque.
 */
private const val CARD_ACTION_ALPHA = 0.16f
private const val CARD_ACTION_HOVER_ALPHA = 0.28f
private const val CARD_ACTION_BORDER_ALPHA = 0.55f
/**
 * Alpha applied to socialTextPrimary for the default status label colour and for the trailing ping
 * text.
 */
private const val CARD_DETAIL_ALPHA = 0.82f

/**
 * offered is seeded from the config only on first composition because remember has no key, so
 * after a dismissal the swap depends on the local flag rather than on re-reading the config.
 */
@Composable
fun LobbyCornerCard(lobby: LobbyShell, modifier: Modifier) {
    // While the vanilla main-menu offer is pending it takes this slot instead of the featured
    // invite; dismissing it swaps the card over.
    var offered by remember { mutableStateOf(!PolyPlusConfig.getVanillaOfferDismissed()) }
    // The early return means FeaturedLobbyCard is not composed at all while the offer shows, so no
    // featured server is collected or pinged then.
    if (offered) {
        // onDismiss records the dismissal through MainMenuReplacement and then clears the local
        // flag, which recomposes this function into the featured branch.
        VanillaOfferCard(modifier, onDismiss = {
            MainMenuReplacement.dismissVanillaOffer()
            offered = false
        })
        return
    }
    FeaturedLobbyCard(lobby, modifier)
}

/** Asks whether to drop back to vanilla; the two outcomes sit side by side. */
@Composable
private fun VanillaOfferCard(modifier: Modifier, onDismiss: () -> Unit) {
    Box(
        modifier
            .width(LobbyLayout.unitWidth)
            .panel(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Same layout as the featured card: gutter padding and 12.dp between heading, body text
        // and buttons.
        Column(modifier = Modifier.fillMaxWidth().padding(CardGutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Heading row with the dismiss button.
            Row(
                modifier = Modifier.fillMaxWidth().height(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the heading whatever width the 28.dp close button leaves, and a
                // long heading ellipsizes on one line.
                SocialText("Prefer vanilla Minecraft?", 16.sp, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The close button and the Keep OneClient button share onDismiss, so both end the
                // offer the same way.
                IconButton(
                    themedIcon("assets/polyplus/mainmenu/x-close.svg"),
                    "Dismiss",
                    modifier = Modifier.size(28.dp),
                    onClick = onDismiss,
                )
            }
            SocialText(
                "Switch back to Minecraft's own main menu, pause screen and startup. To return, press the OneClient button in the top right of the title screen.",
                fontSize = 12.sp,
                color = mutedText,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CardAction("Keep OneClient", modifier = Modifier.weight(1f), size = OfferActionSize, onClick = onDismiss)
                // This button does not call onDismiss; it hands off directly to
                // MainMenuReplacement.returnToVanilla and leaves offered unchanged.
                CardAction("Use vanilla Minecraft", modifier = Modifier.weight(1f), size = OfferActionSize, onClick = MainMenuReplacement::returnToVanilla)
            }
        }
    }
}

/**
 * Renders nothing when there is no current featured server or the server has no featured campaign;
 * because the state flow is collected, the card appears or changes as new snapshots arrive.
 */
@Composable
private fun FeaturedLobbyCard(lobby: LobbyShell, modifier: Modifier) {
    val snapshot by FeaturedServers.state.collectAsState()
    val server = MainMenuFeaturedServer.current(snapshot) ?: return
    val campaign = server.featured ?: return
    // Data is rebuilt only when the server's id or address changes.
    val servers = lobby.servers
    val data = remember(server.id, server.address) { servers.dataFor(server) }
    // revision is passed with data to ServerIcon and CardStatus so both are called with the latest
    // value on each recomposition.
    val revision = servers.revision
    // Keyed on data, so a ping is launched when the remembered data object is first created or
    // replaced, not on every recomposition.
    LaunchedEffect(data) { servers.ping(data) }
    // The campaign's image wins; otherwise the catalogue icon, and only then the server's own icon.
    val catalogIcon = rememberRemoteImage(campaign.imageUrl ?: FeaturedServers.iconUrl(server.id))
    Box(
        modifier
            .width(LobbyLayout.unitWidth)
            .panel(),
        contentAlignment = Alignment.TopStart,
    ) {
        // fillMaxWidth is load-bearing - without it the column is as wide as its widest child and
        // the description can never wrap.
        Column(modifier = Modifier.fillMaxWidth().padding(CardGutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SocialText(
                    text = "SPONSORED",
                    fontSize = 11.sp,
                    modifier = Modifier.weight(1f),
                    color = mutedText,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.2.sp,
                    maxLines = 1,
                )
                // The heading row keeps its fixed 28.dp height whether or not the close button is
                // present, so the layout does not shift when it is absent.
                if (MainMenuFeaturedServer.isDismissible(server)) {
                    IconButton(themedIcon("assets/polyplus/mainmenu/x-close.svg"), "Dismiss", modifier = Modifier.size(28.dp), onClick = { MainMenuFeaturedServer.dismiss(server) })
                }
            }
            // Icon on the left, with the name and status beside it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One shape is shared by the shadow, clip and border, so all three follow the same
                // 12.dp corners.
                val shape = ppShape(12.dp)
                // Shadow only when the theme enables it.
                val artModifier = if (OneConfigTheme.current.shadowEnabled) {
                    Modifier.shadow(
                        8.dp,
                        shape,
                        ambientColor = OneConfigTheme.current.shadowColor,
                        spotColor = OneConfigTheme.current.shadowColor,
                    )
                } else {
                    Modifier
                }
                Box(modifier = artModifier) {
                    // A null bitmap, whether from the campaign image or the catalogue icon URL,
                    // falls back to the server's own icon.
                    if (catalogIcon != null) {
                        Image(
                            bitmap = catalogIcon,
                            contentDescription = null,
                            modifier = Modifier
                                .size(CardIconSize)
                                .clip(shape)
                                .background(OneConfigTheme.current.componentBackground)
                                .border(1.dp, socialBorderColor, shape),
                            contentScale = ContentScale.Crop,
                            filterQuality = FilterQuality.Medium,
                        )
                    } else {
                        // ServerIcon gets the same CardIconSize as the image, so the row height is
                        // the same in both branches.
                        ServerIcon(data, revision, CardIconSize)
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The name is one ellipsized line; the weighted column takes the width left
                    // after the 56.dp icon and the 12.dp spacing.
                    SocialText(server.name, 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    CardStatus(data, revision)
                }
            }
            // A blank description drops the text entirely, so no empty gap with its 12.dp spacing
            // is left above the action.
            if (campaign.description.isNotBlank()) {
                SocialText(
                    text = campaign.description,
                    fontSize = 12.sp,
                    color = mutedText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Joining uses the same remembered data object that was pinged, not a fresh lookup.
            CardAction(campaign.ctaLabel) { lobby.join(data) }
        }
    }
}

/**
 * Branches are checked in order: LobbyServers.failed wins over any status value, then two status
 * values choose Incompatible or Online, and any other value shows Checking status... The revision
 * parameter is never read here.
 */
@Composable
private fun CardStatus(data: class_642, revision: Int) {
    // Read so the status follows updates to this server's data.
    ServerRevisions.of(data)
    // Status dots use the theme's signal colours, muted for neutral.
    when {
        LobbyServers.failed(data) -> CardStatusLine(socialDangerColor, "Offline", socialDangerText)
        // The incompatible line appends the translated text from field_3760 and keeps the default
        // dimmed label colour.
        data.method_55825() == class_642.class_9083.field_47883 ->
            CardStatusLine(socialDangerColor, "Incompatible, ${Platform.i18n().getUnformattedText(data.field_3760)}")
        // The player count is formatted with %,d in the default locale, so 1234 becomes "1,234
        // online" in an English locale; when field_41861 is null the label is plain Online, and
        // the trailing text is field_3758 followed by ms.
        data.method_55825() == class_642.class_9083.field_47884 -> CardStatusLine(
            socialSuccessColor,
            data.field_41861?.let { players -> String.format("%,d online", players.comp_1280()) } ?: "Online",
            color = socialTextPrimary,
            trailing = "${data.field_3758} ms",
        )
        else -> CardStatusLine(mutedText, "Checking status...")
    }
}

/** A status row: dot, label and an optional trailing ping. */
@Composable
private fun CardStatusLine(
    dot: Color,
    text: String,
    color: Color = socialTextPrimary.copy(alpha = CARD_DETAIL_ALPHA),
    trailing: String? = null,
) {
    // The 8.dp dot is clipped to the theme's circle shape; the dot, label and optional trailing
    // text sit 6.dp apart.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier.size(8.dp)
                .clip(OneConfigTheme.current.circleShape)
                .background(dot),
        )
        // Weighted without fill, so a long label like "Incompatible, …" ellipsizes instead of pushing the ping off the card.
        SocialText(
            text = text,
            fontSize = 12.sp,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing text has no weight, so the Row measures it first and the weighted label
        // only gets the width that remains.
        if (trailing != null) SocialText(trailing, fontSize = 12.sp, color = socialTextPrimary.copy(alpha = CARD_DETAIL_ALPHA), maxLines = 1)
    }
}

/** A themed call to action for the card. */
@Composable
private fun CardAction(label: String, modifier: Modifier = Modifier, size: TextUnit = 15.sp, onClick: () -> Unit) {
    // The same hover source feeds hoverable below and the hovered flag that picks both animated
    // colours.
    val (hover, hovered) = rememberSocialHover()
    val accentBase = OneConfigTheme.accent
    val shape = ppShape(12.dp)
    // animateColorAsState eases between the two alphas instead of snapping when hover starts or
    // ends.
    val fill by animateColorAsState(accentBase.copy(alpha = if (hovered) CARD_ACTION_HOVER_ALPHA else CARD_ACTION_ALPHA))
    val line by animateColorAsState(accentBase.copy(alpha = if (hovered) 1f else CARD_ACTION_BORDER_ALPHA))
    // On its own, fillMaxWidth makes the button span the card; in the offer row, the caller's
    // weight(1f) splits the width evenly between the two buttons.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(CardActionHeight)
            .clip(shape)
            .background(fill)
            .border(1.dp, line, shape)
            .hoverable(hover)
            .clickableWithSound(label, shape = shape, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // size only changes the label's font size; the button keeps CardActionHeight either way.
        Label(label, fontSize = size, fontWeight = FontWeight.Medium)
    }
}
