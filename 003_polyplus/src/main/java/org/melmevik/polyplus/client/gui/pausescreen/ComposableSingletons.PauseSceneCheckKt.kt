/*
 * Builds the pause screen's Scene card from a SceneTrigger, whose blocked, open and press values
 * feed CardRow's blocked, light and onActivate. The title tints the image glyph by the Boolean
 * CardRow hands it. When blocked is non-null, the "Scene" label is dimmed to the muted colour. A
 * weighted spacer pushes any detail text to the row's right end.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary

object `ComposableSingletons$PauseSceneCheckKt` {
    /**
     * A row counts as ok only when blocked is null, so any non-null block both mutes the label and
     * hides the detail text.
     */
    internal val `lambda$_1427977094`: @Composable (SceneTrigger) -> Unit =
        { row ->
            CardRow(
                blocked = row.blocked,
                light = row.open,
                onActivate = row.press,
                title = { textLit ->
                    val ok: Boolean = row.blocked == null
                    PauseGlyph(
                        asset("image-01"),
                        if (textLit) socialTextPrimary else mutedText,
                        16.dp
                    )
                    Label(
                        text = "Scene",
                        fontSize = 13.sp,
                        color = if (ok) socialTextPrimary else mutedText,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(
                        modifier = Modifier.weight(weight = 1.0f)
                    )
                    if (ok) {
                        // Detail appears only when the row is ok and sceneDetail returns a pair
                        // for the spot. The pair is split into text and colour, and a null result
                        // leaves the right end empty.
                        sceneDetail(row.spot)?.let { (text, color) ->
                            TabularLabel(
                                text = text,
                                fontSize = 12.sp,
                                color = color
                            )
                        }
                    }
                }
            )
        }

}
