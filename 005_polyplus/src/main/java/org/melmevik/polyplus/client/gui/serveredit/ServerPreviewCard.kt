/*
 * Renders a live preview card for a server entry from a ServerStatusProbe: a banner, the name, one
 * status or metadata line, optional MOTD lines, a corner badge, and an icon that overlaps the
 * banner's lower edge. previewStatus turns the probe's data and the address check into a
 * PreviewStatus, and that value chooses the meta text, whether the MOTD is drawn, and the badge
 * tone. The outer Box draws its children in order, so the badge and then the icon paint over the
 * column.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.minecraft.class_642

import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyServers
import org.melmevik.polyplus.client.gui.lobbyshell.ServerBanner
import org.melmevik.polyplus.client.gui.lobbyshell.ServerIcon

private val BannerHeight = 108.dp
private val IconSize = 56.dp
/**
 * How far the icon hangs below the banner; the content's top padding adds the same amount so the
 * name starts below the icon.
 */
private val IconOverhang = 16.dp

/**
 * The checks run in order: an invalid address is always Idle, even when a failure is recorded, and
 * a recorded failure wins over any method_55825 result. Any value that matches neither field_47884
 * nor field_47883 falls through to Checking.
 */
private fun previewStatus(data: class_642, addressValid: Boolean): PreviewStatus = when {
  !addressValid -> PreviewStatus.Idle
  LobbyServers.failed(data) -> PreviewStatus.Offline
  data.method_55825() == class_642.class_9083.field_47884 -> PreviewStatus.Online
  data.method_55825() == class_642.class_9083.field_47883 -> PreviewStatus.Incompatible
  else -> PreviewStatus.Checking
}

/**
 * Live preview of a server card, showing the status and MOTD read from [probe].
 */
@Composable
fun ServerPreviewCard(
  name: String,
  addressValid: Boolean,
  probe: ServerStatusProbe,
  modifier: Modifier = Modifier,
) {
  val data = probe.data
  val rev = probe.revision
  val status = previewStatus(data, addressValid)
  val shape = PolyTheme.shape(16.dp)

  Box(
    modifier
      .clip(shape)
      .background(cardSurface)
      .border(1.dp, socialBorderColor, shape),
  ) {
    Column(Modifier.fillMaxSize()) {
      ServerBanner(data, rev, BannerHeight)
      Column(
        Modifier
          .fillMaxWidth()
          .padding(start = 12.dp, top = IconOverhang + 10.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Text(
          name,
          style = PolyTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
        )
        MetaLine(data, status)
        // Offline already shows field_3757 in the meta line, so drawing it here too would repeat
        // it.
        if (status == PreviewStatus.Online || status == PreviewStatus.Incompatible) {
          MotdLines(data)
        }
      }
    }

    // A status with no tag draws no badge; Offline and Incompatible get the danger tone and
    // everything else gets the neutral tone.
    status.tag?.let { tag ->
      Badge(
        tag.uppercase(),
        Modifier.align(Alignment.TopEnd).padding(10.dp),
        if (status == PreviewStatus.Offline || status == PreviewStatus.Incompatible) BadgeTone.Danger
        else BadgeTone.Neutral,
        true,
        BadgeStyle.Hairline,
      )
    }

    // The server icon dropping over the banner seam.
    Box(Modifier.offset(x = 12.dp, y = BannerHeight - IconSize + IconOverhang)) {
      // With a 108 dp banner, 56 dp icon and 16 dp overhang, the offset is 108 - 56 + 16 = 68 dp,
      // so the icon spans 68 to 124 dp. The text starts at 108 + 26 = 134 dp, which leaves 10 dp
      // of clear space under the icon.
      ServerIcon(data, rev, IconSize)
    }
  }
}

@Composable
private fun MetaLine(data: class_642, status: PreviewStatus) {
  val muted = PolyTheme.current.mutedText
  val text = when (status) {
    PreviewStatus.Idle -> androidx.compose.ui.text.AnnotatedString("Enter an address to check status")
    PreviewStatus.Checking -> androidx.compose.ui.text.AnnotatedString("Checking status...")
    PreviewStatus.Offline -> androidx.compose.ui.text.AnnotatedString(
      Platform.i18n().getUnformattedText(data.field_3757),
      SpanStyle(color = socialDangerText),
    )
    else -> buildAnnotatedString {
      // When field_41861 is null, the count segment is skipped and the line starts with the
      // latency. Otherwise "%,d" groups digits, so 12345 becomes "12,345 online · ".
      data.field_41861?.let { append("${"%,d".format(it.comp_1280())} online \u00b7 ") }
      append("${data.field_3758} ms \u00b7 ")
      // Only the last segment changes color: it uses the danger color for Incompatible and the
      // muted color for Online.
      withStyle(SpanStyle(color = if (status == PreviewStatus.Incompatible) socialDangerText else muted)) {
        append(Platform.i18n().getUnformattedText(data.field_3760))
      }
    }
  }
  // The line is limited to one row and ends in an ellipsis when it is too long.
  PreviewText(text, muted, 1)
}

@Composable
private fun MotdLines(data: class_642) {
  // The fully qualified name calls the lobbyshell function instead of this private function of the
  // same name.
  org.melmevik.polyplus.client.gui.lobbyshell.MotdLines(data.field_3757)
}

@Composable
private fun PreviewText(text: AnnotatedString, color: androidx.compose.ui.graphics.Color, maxLines: Int) {
  // The color passed in becomes the base color, and span styles inside the text override it for
  // their own ranges.
  androidx.compose.foundation.text.BasicText(
    text = text,
    style = androidx.compose.ui.text.TextStyle(
      color = color,
      fontSize = 12.sp,
      fontFamily = PolyTheme.current.fontFamily,
    ),
    overflow = TextOverflow.Ellipsis,
    maxLines = maxLines,
  )
}
