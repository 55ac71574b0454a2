/*
 * Builds the pause screen's Record card from two composable lambdas: the first draws a CardRow
 * whose light follows the open flag and whose activation runs the given callback, and it passes
 * the second lambda as the row title. The title uses the Boolean it receives from CardRow only to
 * tint the recorder glyph, while the "Record" label always keeps the primary text colour.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary

object `ComposableSingletons$PauseRecordingKt` {
    /**
     * The title field declared below is read only when this lambda runs, by which point both
     * fields of the object hold their values.
     */
    internal val `lambda$_56117035`: @Composable (() -> Unit, Boolean) -> Unit =
        { onActivate, open ->
            CardRow(
                light = open,
                onActivate = onActivate,
                title = `lambda$_927902880`
            )
        }

    internal val `lambda$_927902880`: @Composable RowScope.(Boolean) -> Unit =
        { textLit ->
            Box(
                modifier = Modifier.size(CARD_GLYPH),
                contentAlignment = Alignment.Center
            ) {
                // The glyph gets the same CARD_GLYPH size as its Box, so centring only matters if
                // the asset draws smaller than that.
                PauseGlyph(
                    asset("video-recorder"),
                    if (textLit) socialTextPrimary else mutedText,
                    CARD_GLYPH
                )
            }
            Label(text = "Record", fontSize = 13.sp, color = socialTextPrimary, fontWeight = FontWeight.Medium)
        }

}
