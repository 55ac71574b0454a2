/*
 * Pause-screen building blocks: a bordered key label, a muted single-line caption and a 1 dp
 * divider, all drawn with the shared muted text and border colours.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.lobbyshell.Label

/**
 * Height is fixed at 22 dp, while width follows the label plus 7 dp on each side, so longer key
 * names give wider caps.
 */
@Composable
internal fun Keycap(text: String) {
    val shape = ppShape(6.dp)
    Box(
        Modifier
            .height(22.dp)
            .border(1.dp, socialBorderColor, shape)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) { Label(text, fontSize = 11.sp, color = mutedText, fontWeight = FontWeight.Medium) }
}

/**
 * maxLines = 1 keeps the caption on one line, and 1.5 sp letter spacing spreads it out.
 */
@Composable
internal fun Eyebrow(text: String) =
    SocialText(text, fontSize = 11.sp, color = mutedText, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp, maxLines = 1)

/**
 * The caller's modifier comes before fillMaxWidth, so any padding passed in insets the line.
 */
@Composable
internal fun Hairline(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().height(1.dp).background(socialBorderColor))
