package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

/** How strongly a [PolyPlusButton] stands out: the OneConfig control style it is drawn in. */
enum class ButtonTone(val style: ControlStyle) { PRIMARY(ControlStyle.Primary) }

/** The icons the realms page's buttons lead with. */
object PolyPlusIcons {
    const val Refresh = "assets/polyplus/mainmenu/refresh-cw-01.svg"
}

/** A large text button with a leading [icon], in [tone] (the realms list's Retry and Refresh). */
@Composable
fun PolyPlusButton(text: String, icon: String, tone: ButtonTone, onClick: () -> Unit) =
    TextButton(text, onClick, size = ControlSize.Large, style = tone.style, icon = icon)
