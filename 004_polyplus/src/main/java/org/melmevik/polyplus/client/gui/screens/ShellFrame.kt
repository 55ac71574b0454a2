package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Length of the open/close reveal, in milliseconds.
 */
private const val REVEAL_MILLIS = 220

/** Vertical settle distance of the reveal. */
private const val REVEAL_LIFT = 12f

/** Gentle scale-up of just-opened content. */
private const val MODAL_GROW = 0.04f

/** Base strength of the scene dim behind the content card during an open/close reveal. */
private const val WORLD_DIM = 0.45f

/** Least frosted-pane alpha a window falls back to when blur is turned off. */
private const val OPAQUE_FLOOR = 0.94f

/** Width cap for the shell content. */
private val FrameMaxWidth = 1240.dp

/** Height of the header row. */
private val HeaderHeight = 38.dp

/** Side length of the lead head square at the header's end. */
private val NavHead = 34.dp

/** How many times the switch-back hint card is shown. */
private const val SWITCH_HINT_SHOWS = 3
private const val SWITCH_HINT_TEXT =
    "Prefer the vanilla screen? You can switch back in OneClient › Screens."

/**
 * The switchable [ShellScreen] a [ShellFrame] publishes to its subtree, or null
 * when the screen can't be switched back to vanilla.
 */
private val LocalVanillaSwitch = staticCompositionLocalOf<ShellScreen?> { null }

/** The theme's panel colour at the given alpha. */
private fun Theme.panelFill(alpha: Float): Color {
    // Only the colour channels are kept, so the panel colour's own alpha is replaced by the given
    // one.
    val base = panel.color
    return Color(base.redFloat, base.greenFloat, base.blueFloat, alpha)
}

/**
 * Fades from 0.94 alpha at the top to 0.80 at the bottom.
 */
internal fun Theme.frostedPanel(): Brush = Brush.verticalGradient(
    listOf(panelFill(0.94f), panelFill(0.80f))
)

internal fun Theme.frostedPanelEdge(): Color = panelFill(0.35f)

/**
 * The window's panel: a frosted fill with an edge when blur is off, otherwise the
 * blurred panel drawn behind the content and faded by `panelAlpha`.
 */
internal fun Modifier.frostedBackdrop(): Modifier = composed {
    // The blur-off check comes first, so the frosted fill shows whatever `panelAlpha` is.
    when {
        !BlurTuning.useBlur -> background(Theme.current.frostedPanel())
            .border(1.dp, Theme.current.frostedPanelEdge())
        // A fully faded panel returns the modifier unchanged, so no blurred pane is drawn at all.
        panelAlpha <= 0f -> this
        else -> this.drawBehind { drawBlurredPanel(size, Theme.current, BACKDROP_RADIUS, 0.6f) }
            .alpha(panelAlpha)
    }
}

/**
 * The shell layout around [content]. Chrome and reveal lift follow the host's
 * [ShellScreen] settings and default to on for other hosts; a switchable shell
 * screen is published through [LocalVanillaSwitch].
 */
@Composable
fun ShellFrame(host: ScreenHost, title: String, content: @Composable () -> Unit) {
    val shell = host as? ShellScreen
    // Only a screen with `switchable` set is published; otherwise the subtree sees null, as for
    // non-shell hosts.
    val switchable = shell?.takeIf { it.switchable }

    // Hosts that aren't a `ShellScreen` get chrome and reveal lift on.
    val chrome = shell?.chrome ?: true
    val revealLift = shell?.revealLift ?: true
    CompositionLocalProvider(LocalVanillaSwitch provides switchable) {
        shellFrameBody(host, title, chrome, revealLift, content)
    }
}
