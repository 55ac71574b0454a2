package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.util.Base64
import net.minecraft.class_4877
import net.minecraft.class_4888
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.rememberFavicon
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbyshell.RealmEntry
import org.melmevik.polyplus.client.gui.lobbyshell.RealmHead
import org.melmevik.polyplus.client.gui.lobbyshell.RealmState
import org.melmevik.polyplus.client.gui.lobbyshell.headShape

private val BannerHeight = 98.dp
private val OwnerHead = 50.dp

@Composable
private fun Banner(server: class_4877, entry: RealmEntry) {
    val iconBase64 = bannerSource(server)
    val ownBytes = remember(iconBase64) {
        // The MIME decoder accepts line breaks in the string. Malformed input becomes null rather
        // than throwing, which falls back to the gradient. Keying on the string means decoding
        // reruns only when the string changes.
        iconBase64?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
    }
    val ownFavicon = rememberFavicon(ownBytes)
    val dim = entry.state == RealmState.Expired

    Box(modifier = Modifier.fillMaxWidth().height(BannerHeight), contentAlignment = Alignment.TopStart) {
        if (ownFavicon != null) {
            Image(
                bitmap = ownFavicon, contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(if (dim) 0.45f else 1f),
                contentScale = ContentScale.Crop, filterQuality = FilterQuality.None,
            )
        } else {
            val (base, end) = realmHues(server.field_22599)
            Box(
                modifier = Modifier.fillMaxSize().alpha(if (dim) 0.45f else 1f).background(
                    Brush.linearGradient(listOf(base.copy(alpha = 0.85f), end.copy(alpha = 0.35f))),
                ),
                contentAlignment = Alignment.Center,
            ) {
                ThemedIcon(
                    resource = "assets/polyplus/mainmenu/minecraft-block.svg",
                    tint = Color.White.copy(alpha = 0.4f),
                    size = 30.dp,
                )
            }
        }
        // Drawn after the banner so it sits on top and fades the bottom into the card colour.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, cardSurface))))
        // Declared last so the head overlaps both the banner and the fade.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 14.dp, bottom = 6.dp)
                .clip(headShape(OwnerHead))
                .border(1.dp, socialBorderColor, headShape(OwnerHead)),
        ) {
            RealmHead(entry, OwnerHead)
        }
    }
}

/**
 * Only this image variant carries a string. An empty string counts as no image.
 */
private fun bannerSource(server: class_4877): String? = when (val image = server.field_22598) {
    is class_4888.class_4889 -> image.comp_723()?.takeIf { it.isNotEmpty() }
    else -> null
}

private fun realmHues(id: Long): Pair<Color, Color> {
    // The double modulo keeps the hue in 0..359 even for negative ids: -1 gives -1 % 360 = -1,
    // then (-1 + 360) % 360 = 359. An id of 725 gives 5.
    val hue = ((id % 360L + 360L) % 360L).toFloat()
    // The end colour sits 60 degrees further round the wheel and wraps, so a hue of 330 pairs with
    // 30.
    return Color.hsv(hue, 0.55f, 0.90f) to Color.hsv((hue + 60f) % 360f, 0.60f, 0.80f)
}
