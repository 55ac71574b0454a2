package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.rememberRemoteImage
import org.melmevik.polyplus.client.gui.socialTextPrimary

private const val FALLBACK_TOP_ALPHA = 0.38f
private const val FALLBACK_BOTTOM_ALPHA = 0.12f
private const val MARK_ALPHA = 0.5f
private const val MARK_SCALE = 0.34f
private const val BRAND_MARK = "assets/polyplus/brand/oneclient.svg"

/**
 * Cover thumbnail for a post. The remote image is cropped to fill the frame. While no cover is
 * available, the frame shows an accent gradient carrying the brand mark, so a post with no image
 * never shows an empty block.
 */
@Composable
internal fun NewsCover(post: NewsPost, modifier: Modifier, height: Dp) {
    val cover = rememberRemoteImage(post.image)
    val theme = OneConfigTheme
    val accent = theme.accent
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                listOf(accent.copy(alpha = FALLBACK_TOP_ALPHA), accent.copy(alpha = FALLBACK_BOTTOM_ALPHA)),
            ),
        ),
        contentAlignment = Alignment.Center,
    ) {
        if (cover != null) {
            Image(
                bitmap = cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.Medium,
            )
        } else {
            ThemedIcon(BRAND_MARK, socialTextPrimary.copy(alpha = MARK_ALPHA), height * MARK_SCALE)
        }
    }
}

/**
 * The small "● Category" kicker above a post title. [unread] tints the label primary and adds an
 * accent-coloured dot in front of it.
 */
@Composable
internal fun NewsKicker(text: String, unread: Boolean, modifier: Modifier = Modifier) {
    val theme = OneConfigTheme
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (unread) {
            Box(
                Modifier.size(7.dp).clip(theme.current.circleShape)
                    .background(theme.accent),
            )
        }
        Text(
            text = text,
            color = if (unread) socialTextPrimary else theme.current.mutedText,
            style = OneConfigTheme.current.typography.caption
                .copy(fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp),
            maxLines = 1,
            softWrap = false,
        )
    }
}
