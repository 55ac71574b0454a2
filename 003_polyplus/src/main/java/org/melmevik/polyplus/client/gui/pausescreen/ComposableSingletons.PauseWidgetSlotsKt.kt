package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary

object `ComposableSingletons$PauseWidgetSlotsKt` {
    /**
     * A locked slot gets no label and keeps the plus glyph at primary colour whatever the glow
     * state. An unlocked slot brightens the glyph only while glowing. Accent is always off.
     */
    internal val `lambda$_486721959`: @Composable (() -> Unit, Boolean) -> Unit =
        { slot, locked ->
            BarTile(
                glyph = { glowing ->
                    PauseGlyph(
                        asset("plus"),
                        if (glowing || locked) socialTextPrimary else mutedText,
                        20.dp
                    )
                },
                label = if (locked) null else "Add widget",
                locked = locked,
                onClick = slot,
                accent = false
            )
        }

    /**
     * Here the second argument drives the row's `light` flag, so `locked` being true renders the
     * card lit.
     */
    internal val `lambda$689363920`: @Composable (() -> Unit, Boolean) -> Unit =
        { slot, locked ->
            CardRow(
                light = locked,
                onActivate = slot,
                title = `lambda$1321361701`
            )
        }

    internal val `lambda$1321361701`: @Composable RowScope.(Boolean) -> Unit =
        { textLit ->
            Box(
                modifier = Modifier.size(CARD_GLYPH),
                contentAlignment = Alignment.Center
            ) {
                // Both glyph and "Add widget" label follow `textLit`, unlike the Record card,
                // whose label never dims.
                PauseGlyph(
                    asset("plus"),
                    if (textLit) socialTextPrimary else mutedText,
                    CARD_GLYPH
                )
            }
            Label(text = "Add widget", fontSize = 13.sp, color = if (textLit) socialTextPrimary else mutedText, fontWeight = FontWeight.Medium)
        }

}
