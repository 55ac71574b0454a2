/*
 * Renders a preview card for a server entry, driven by the ServerData and revision held by a
 * ServerStatusProbe. previewStatus turns address validity and the probe's data into one
 * PreviewStatus, which then picks the meta line text, whether MOTD lines appear, and the corner
 * badge's tone. The card stacks a banner, a name and a status line, then overlays the badge and a
 * server icon that overlaps the banner's bottom edge.
 */
package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.client.multiplayer.ServerData

import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyServers
import org.melmevik.polyplus.client.gui.lobbyshell.MotdLines
import org.melmevik.polyplus.client.gui.lobbyshell.ServerBanner
import org.melmevik.polyplus.client.gui.lobbyshell.ServerIcon

/**
 * With IconSize and IconOverhang, this sets where the icon sits: its top is at 108 - 56 + 16 =
 * 68dp, so it ends 16dp below the banner.
 */
private val BannerHeight = 108.dp
private val IconSize = 56.dp
private val IconOverhang = 16.dp

/**
 * The order of the branches matters. An invalid address gives Idle whatever the data holds. A
 * failed probe gives Offline before the state is checked. Any state other than SUCCESSFUL or
 * INCOMPATIBLE gives Checking.
 */
private fun previewStatus(data: ServerData, addressValid: Boolean): PreviewStatus = when {
    !addressValid -> PreviewStatus.Idle
    LobbyServers.failed(data) -> PreviewStatus.Offline
    data.state() == ServerData.State.SUCCESSFUL -> PreviewStatus.Online
    data.state() == ServerData.State.INCOMPATIBLE -> PreviewStatus.Incompatible
    else -> PreviewStatus.Checking
}

/**
 * A copy of a lobby server card that renders the live status reported by [probe].
 */
@Composable
fun ServerPreviewCard(
    name: String,
    addressValid: Boolean,
    probe: ServerStatusProbe,
    modifier: Modifier = Modifier,
) {
    // The revision goes to the banner and the icon next to data, so they can react when the probe
    // updates.
    val data = probe.data
    val revision = probe.revision
    val status = previewStatus(data, addressValid)
    val shape = OneConfigTheme.shape(16.dp)
    Box(
        modifier
            .clip(shape)
            .background(cardSurface)
            .border(1.dp, socialBorderColor, shape),
    ) {
        Column(Modifier.fillMaxSize()) {
            ServerBanner(data, revision, BannerHeight)
            // The top padding of 16 + 10 = 26dp pushes the text below the icon's overhang: text
            // starts at 134dp, 10dp under the icon's bottom at 124dp.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = IconOverhang + 10.dp, end = 12.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    name,
                    style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                MetaLine(data, status)
                // MOTD lines appear only when the server answered, because Offline puts its text
                // in the meta line.
                if (status == PreviewStatus.Online || status == PreviewStatus.Incompatible) {
                    MotdLines(data)
                }
            }
        }
        // A badge is drawn only when the status has a non-null tag. Offline and Incompatible get
        // the danger tone.
        status.tag?.let {
            val danger = status == PreviewStatus.Offline || status == PreviewStatus.Incompatible
            Badge(
                it.uppercase(),
                Modifier.align(Alignment.TopEnd).padding(10.dp),
                if (danger) BadgeTone.Danger else BadgeTone.Neutral,
                true,
                BadgeStyle.Hairline,
            )
        }
        // The icon is the last child of the Box, so it draws over the banner and the text column.
        Box(Modifier.offset(x = 12.dp, y = BannerHeight - IconSize + IconOverhang)) {
            ServerIcon(data, revision, IconSize)
        }
    }
}

@Composable
private fun MetaLine(data: ServerData, status: PreviewStatus) {
    val muted = OneConfigTheme.current.mutedText
    // Idle and Checking show fixed hints. Offline shows the data's motd text in the danger colour.
    // The else branch builds players, ping and version.
    val line = when (status) {
        PreviewStatus.Idle -> AnnotatedString("Enter an address to check status")
        PreviewStatus.Checking -> AnnotatedString("Checking status...")
        PreviewStatus.Offline -> AnnotatedString(
            Platform.i18n().getUnformattedText(data.motd),
            SpanStyle(color = socialDangerText),
        )
        else -> buildAnnotatedString {
            // When players is null, this part is left out. Otherwise %,d groups digits, so 12345
            // gives "12,345 online · ".
            data.players?.let { append("%,d online · ".format(it.online())) }
            append("${data.ping} ms · ")
            // Only the version part turns red when the server is Incompatible. The ping and
            // players stay muted.
            withStyle(SpanStyle(color = if (status == PreviewStatus.Incompatible) socialDangerText else muted)) {
                append(Platform.i18n().getUnformattedText(data.version))
            }
        }
    }
    PreviewText(line, muted, maxLines = 1)
}

/**
 * Passes the server's motd to the shared lobby MotdLines, so the preview matches lobby cards.
 */
@Composable
private fun MotdLines(data: ServerData) {
    MotdLines(data.motd)
}

/**
 * Draws a single style of 12sp text in the theme font, cut off with an ellipsis after maxLines.
 * Span colours in the text override the base color.
 */
@Composable
private fun PreviewText(text: AnnotatedString, color: Color, maxLines: Int) {
    OneConfigTheme.current.let {
        BasicText(
            text = text,
            style = TextStyle(color = color, fontSize = 12.sp, fontFamily = it.fontFamily),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
