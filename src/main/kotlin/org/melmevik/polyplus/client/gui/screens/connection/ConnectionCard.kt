package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.CommonComponents

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.MenuScale
import org.melmevik.polyplus.client.gui.scaledDensity
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialTextSecondary
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.ServerIcon
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.gui.pausescreen.pauseGlass
import org.melmevik.polyplus.client.gui.screens.ScreenShell

private val CardRadius = 20.dp

private val CardWidth = 420.dp

private val IconSize = 64.dp

private val StepHeight = 3.dp

/** Half-period of the indeterminate step pulse. */
private const val PULSE_MILLIS = 900

/** Minimum panel alpha for the Menu shell outside the liquid-glass theme. */
private const val OPAQUE_FLOOR = 0.94f

// Peak alpha of the dim drawn over the held scene.
private const val SCENE_DIM = 0.22f

// Frost applied to the held scene once it has fully faded in.
private const val SKY_FROST = 0.4f

// Fade-in duration of the held scene.
private const val SETTLE_MILLIS = 300

// Duration of the full cover over the scene.
private const val COVER_MILLIS = 400

// Fraction of the fade that passes before the card starts to appear.
private const val CARD_LEAD = 0.35f

// How far, in dp, the card rises while it appears.
private const val CARD_LIFT = 14f

@Composable
fun HeldSceneFrame(
    hold: SceneHold,
    cover: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Under reduced motion the fade starts complete, so the effect below skips the animation.
    // Otherwise it resumes from hold.start, which lets a scene that is already partly faded
    // continue rather than restart.
    val fade = remember { Animatable(if (Motion.reduced) 1f else hold.start) }
    // Keyed on Unit, this runs once each time the frame enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        if (fade.value < 1f) fade.animateTo(1f, tween(SETTLE_MILLIS, easing = FastOutSlowInEasing))
    }
    // Moves between 0 and 1 over COVER_MILLIS each time cover changes.
    val covered by Motion.animateFloatAsState(
        if (cover) 1f else 0f,
        tween(COVER_MILLIS, easing = FastOutSlowInEasing),
    )
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // A size that is not usable draws nothing and does not compose content.
        if (!usableSize(widthPx, heightPx)) return@BoxWithConstraints
        val outer = LocalDensity.current
        // Scales against a 1600x900 reference, using the tighter axis. At 800x900 the input is
        // min(0.5, 1) = 0.5, before MenuScale adjusts it.
        val scale = MenuScale.scale(minOf(widthPx / 1600f, heightPx / 900f))
        // Rebuilt only when the scale or the outer font scale changes.
        val rootDensity = remember(scale, outer.fontScale) {
            Density(usableScale(scale), usableScale(outer.fontScale))
        }
        // Opaque page background, used for the dim and the cover.
        val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)
        CompositionLocalProvider(
            LocalDensity provides rootDensity,
            LocalRootSize provides Size(widthPx, heightPx),
        ) {
            // Frosts the held scene and dims it; the cover raises the dim to fully opaque.
            Box(Modifier.fillMaxSize().drawBehind {
                // fade is read inside the draw lambda, so each animation frame only redraws.
                // hold.frost follows the fade from 0 up to SKY_FROST.
                hold.frost = fade.value * SKY_FROST
                // The dim tops out at SCENE_DIM, while cover can take the same rect to fully
                // opaque. The max lets whichever is higher win.
                drawRect(ink, alpha = kotlin.math.max(fade.value * SCENE_DIM, covered))
            })
            Box(Modifier.fillMaxSize().graphicsLayer {
                // Maps fade onto the card's own 0..1: nothing shows until fade passes CARD_LEAD.
                // For example, fade 0.35 gives 0, fade 0.675 gives 0.5 (the card 7dp low), and
                // fade 1 gives 1.
                val shown = ((fade.value - CARD_LEAD) / (1f - CARD_LEAD)).coerceIn(0f, 1f)
                alpha = shown
                translationY = (1f - shown) * CARD_LIFT * density
            }) {
                content()
            }
        }
    }
}

/**
 * The connection card: optional server icon, title and subtitle, a scrolling body, and the
 * actions. Width is capped at CardWidth; the body scrolls when the card runs out of height.
 */
@Composable
fun ConnectionCard(
    shell: ScreenShell,
    title: String,
    server: ServerData? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = CardWidth)
                .fillMaxWidth()
                .connectionSurface(shell)
                .padding(horizontal = 28.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Without icon bytes, both the icon and its spacer are left out, so the title sits at
            // the top.
            if (server?.iconBytes != null) {
                ServerIcon(server, 0, IconSize)
                Spacer(Modifier.height(16.dp))
            }
            Text(
                title,
                color = socialTextPrimary,
                style = OneConfigTheme.current.typography.titleMedium.copy(fontWeight = FontWeight.Medium),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            // A blank subtitle is skipped along with its spacer, so no empty gap is left.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    it,
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(20.dp))
            // The body takes no more room than it needs and scrolls when the card runs out of height.
            ScrollContainer(modifier = Modifier.fillMaxWidth().weight(1f, fill = false), fadeEdges = false) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    content()
                }
            }
            Spacer(Modifier.height(24.dp))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) { actions() }
        }
    }
}

@Composable
private fun Modifier.connectionSurface(shell: ScreenShell): Modifier {
    val shape = OneConfigTheme.shape(CardRadius)
    return when (shell) {
        // Lobby draws its own panel and needs no extra clip.
        ScreenShell.Lobby -> panel(CardRadius)
        ScreenShell.Menu -> {
            val surface = panelSurface
            sceneFrost(shape).clip(shape)
                .background(if (liquidGlassTheme) surface else surface.copy(alpha = maxOf(surface.alpha, OPAQUE_FLOOR)), shape)
                .border(1.dp, socialBorderColor, shape)
        }
        // In game, the pause glass is clipped to the card shape.
        ScreenShell.InGame -> pauseGlass(CardRadius).clip(shape)
    }
}

/**
 * Step tracker: a label over a thin bar. The bar is determinate when progress is known;
 * otherwise the current step pulses between the completed steps and the next one.
 */
@Composable
fun ConnectionSteps(
    label: String,
    step: Int,
    total: Int,
    progress: Float? = null,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            color = socialTextSecondary,
            style = OneConfigTheme.current.typography.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        val theme = OneConfigTheme.current
        // Counts a step with no progress as finished. With step 4 of 5, progress 0.5 gives 0.9,
        // and null gives 1.0.
        val fill by Motion.animateFloatAsState(
            ((step + (progress?.coerceIn(0f, 1f) ?: 1f)) / total).coerceIn(0f, 1f),
            tween(SETTLE_MILLIS),
        )
        val shape = theme.shapes.pill
        Box(
            Modifier.fillMaxWidth().height(StepHeight).clip(shape).background(theme.componentBackground, shape),
        ) {
            if (progress == null) {
                // The part between the completed steps and the next one pulses.
                val done by Motion.animateFloatAsState(
                    (step.toFloat() / total).coerceIn(0f, 1f),
                    tween(SETTLE_MILLIS),
                )
                // Alpha fades from 1 to 0.35 over PULSE_MILLIS, then back again.
                val pulse by Motion.animateInfiniteFloat(
                    1f,
                    0.35f,
                    infiniteRepeatable(tween(PULSE_MILLIS, easing = LinearEasing), RepeatMode.Reverse),
                )
                // The pulsing bar is drawn first up to fill, and the solid bar is drawn over it up
                // to done. The only visible pulse is therefore the segment between done and fill.
                Box(Modifier.fillMaxHeight().fillMaxWidth(fill).graphicsLayer { alpha = pulse }.background(theme.accentBrush, shape))
                Box(Modifier.fillMaxHeight().fillMaxWidth(done).background(theme.accentBrush, shape))
            } else {
                // Known progress: a single solid fill.
                Box(Modifier.fillMaxHeight().fillMaxWidth(fill).background(theme.accentBrush, shape))
            }
        }
    }
}

@Composable
fun ConnectionMessage(text: String) {
    Text(text, color = socialTextSecondary, style = OneConfigTheme.current.typography.body, textAlign = TextAlign.Center)
}

@Composable
fun ConnectionAction(label: String, primary: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(
        label = label,
        style = if (primary) ControlStyle.Primary else ControlStyle.Secondary,
        size = ControlSize.Large,
        enabled = enabled,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Label shown for the terrain-loading step. */
internal const val TERRAIN_LABEL = "Loading terrain"

/**
 * TERRAIN_STEP is the last of these steps, so a joining terrain bar moves between 0.8 and 1.0.
 */
internal const val CONNECTION_STEPS = 5

/** Zero-based index of the terrain step among CONNECTION_STEPS. */
internal const val TERRAIN_STEP = 4

@Composable
fun TerrainBody(claim: TerrainCard.Claim, label: String, progress: Float?) {
    // Joins show the terrain step among all connection steps; other loads show a single step.
    val step = if (claim.joining) TERRAIN_STEP else 0
    // With a single step, done is 0 and the whole bar up to fill pulses when progress is unknown.
    // A known progress shows directly as the fill.
    val total = if (claim.joining) CONNECTION_STEPS else 1
    ConnectionCard(
        shell = claim.shell,
        title = claim.title,
        server = claim.server,
        subtitle = claim.subtitle,
        content = { ConnectionSteps(label, step, total, progress) },
        actions = {
            if (claim.joining) {
                // Invisible, disabled placeholder that keeps the height of the actions area.
                Box(Modifier.fillMaxWidth().graphicsLayer { alpha = 0f }) {
                    ConnectionAction(CommonComponents.GUI_CANCEL.string, enabled = false) {}
                }
            }
        },
    )
}

/** Fills the viewport and provides the density and root size for the given shell. */
@Composable
internal fun CardViewport(shell: ScreenShell, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        if (!usableSize(widthPx, heightPx)) return@BoxWithConstraints
        val outer = LocalDensity.current
        // Lobby cards use the same viewport-relative scale as HeldSceneFrame. Other shells use a
        // fixed scaledDensity(1.3f) whatever the window size.
        val rootDensity = if (shell == ScreenShell.Lobby) {
            val scale = MenuScale.scale(minOf(widthPx / 1600f, heightPx / 900f))
            remember(scale, outer.fontScale) {
                Density(usableScale(scale), usableScale(outer.fontScale))
            }
        } else {
            scaledDensity(1.3f)
        }
        CompositionLocalProvider(
            LocalDensity provides rootDensity,
            LocalRootSize provides Size(widthPx, heightPx),
        ) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}
