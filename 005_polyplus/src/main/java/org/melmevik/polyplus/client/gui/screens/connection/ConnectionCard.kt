/*
 * Builds the card that connection and join screens show, together with the frame that fades it in
 * over a held scene. HeldSceneFrame drives one fade from the hold's starting value to 1, and that
 * value sets both the scene's frost and dim and, after a lead, the card's alpha and lift.
 * ConnectionCard lays out an icon, a title, a subtitle, a scrolling body and actions on a surface
 * chosen by the shell. ConnectionSteps draws the progress rail, and TerrainBody feeds a claim's
 * fields into these pieces.
 */
package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

import kotlin.math.max
import kotlin.math.min

import net.minecraft.class_5244
import net.minecraft.class_642

import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.MenuScale
import org.melmevik.polyplus.client.gui.fadeSpec
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.polyGlassTheme
import org.melmevik.polyplus.client.gui.scaledDensity
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialTextSecondary
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import org.melmevik.polyplus.client.gui.lobbyshell.ServerIcon
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.gui.pausescreen.pauseGlass
import org.melmevik.polyplus.client.gui.screens.ScreenShell

/**
 * Frames [content] over the held scene. The scene's frost and dim follow a fade-in from [SceneHold.start],
 * the card fades and lifts into place once that fade passes its lead, and [cover] dims the scene fully.
 * The frame is scaled from its own size against a 1600x900 reference.
 */
@Composable
public fun HeldSceneFrame(hold: SceneHold, cover: Boolean = false, content: @Composable () -> Unit) {
    // Remembered once, so a later change to hold.start does not restart or reset the fade.
    val fade = remember { Animatable(hold.start) }
    LaunchedEffect(Unit) {
        // Runs once when the frame enters composition, and does nothing when the hold already
        // starts fully faded.
        if (fade.value < 1f) fade.animateTo(1f, fadeSpec(tween(SETTLE_MILLIS, easing = FastOutSlowInEasing)))
    }
    // Eases from 0 to 1 over COVER_MILLIS when cover turns on, and back again when it turns off.
    val covered by animateFloatAsState(if (cover) 1f else 0f, fadeSpec(tween(COVER_MILLIS, easing = FastOutSlowInEasing)))
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Constraints are in pixels, so the reference ratio below compares raw pixels with
        // 1600x900.
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // Nothing to lay out at an unusable size.
        if (!usableSize(width, height)) return@BoxWithConstraints
        // The scale comes from this surface's size rather than the window's.
        val outer = LocalDensity.current
        // The smaller ratio wins so the whole reference fits. For example, 1920x1080 gives
        // min(1.2, 1.2) = 1.2, while 1600x1200 gives min(1.0, 1.33) = 1.0, which is bound by
        // width.
        val scale = MenuScale.scale(min(width / 1600f, height / 900f))
        // Rebuilt only when the scale or the outer font scale changes, and both pass through
        // usableScale before forming the density.
        val sceneScale = remember(scale, outer.fontScale) { Density(scale.usableScale(), outer.fontScale.usableScale()) }
        // Forced opaque here because the dim strength is applied as the drawRect alpha instead.
        val floor = PolyTheme.current.pageBackground.copy(alpha = 1f)
        CompositionLocalProvider(
            LocalDensity provides sceneScale,
            LocalRootSize provides Size(width, height),
        ) {
            // Frosts the held scene and dims it behind the card.
            Box(Modifier.fillMaxSize().drawBehind {
                // Written during drawing, so the hold's frost tracks the fade frame by frame,
                // reaching 0.4 at full fade.
                hold.frost = fade.value * SKY_FROST
                // With cover off, full fade gives max(0.22, 0) = 0.22. With cover on, the dim
                // rises to 1 and hides the scene whatever the fade is.
                drawRect(floor, alpha = max(fade.value * SCENE_DIM, covered))
            })
            // The card fades in and lifts into place once the fade passes CARD_LEAD.
            Box(Modifier.fillMaxSize().graphicsLayer {
                // Maps fade 0.35 through 1 onto 0 through 1. At fade 0.675 it gives 0.5, so alpha
                // is 0.5 and the lift is 0.5 * 14 = 7 dp, converted to pixels by the layer's
                // density.
                val seated = ((fade.value - CARD_LEAD) / 0.65f).coerceIn(0f, 1f)
                alpha = seated
                translationY = (1f - seated) * CARD_LIFT * density
            }) { content() }
        }
    }
}

/**
 * The chrome every connection surface shares: a centered panel with an optional server icon, the title,
 * an optional subtitle, a scrolling body, and a column of actions.
 */
@Composable
public fun ConnectionCard(
    shell: ScreenShell,
    title: String,
    server: class_642? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    // The 24 dp padding keeps the card off the edges, and the column below caps its width at
    // CARD_WIDTH.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = CARD_WIDTH).fillMaxWidth().connectionSurface(shell)
                .padding(horizontal = 28.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon and its spacer appear only when server is non-null and method_49306 on it
            // returns non-null.
            if (server?.method_49306() != null) {
                ServerIcon(server, 0, ICON_SIZE)
                Spacer(Modifier.height(16.dp))
            }
            Text(
                title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                align = TextAlign.Center,
                color = socialTextPrimary,
                textStyle = PolyTheme.current.typography.titleMedium.copy(fontWeight = FontWeight.Medium),
            )
            // A null or blank subtitle drops both the line and its 4 dp spacer.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    it,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    align = TextAlign.Center,
                    color = PolyTheme.current.mutedText,
                    textStyle = PolyTheme.current.typography.small,
                )
            }
            // Further down, weight(1f, false) lets the body take leftover height without being
            // forced to fill it, so a short body keeps the card compact.
            Spacer(Modifier.height(20.dp))
            // The body scrolls on its own, so the actions below stay in place.
            ScrollContainer(modifier = Modifier.fillMaxWidth().weight(1f, false), fadeEdges = false) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = content,
                )
            }
            Spacer(Modifier.height(24.dp))
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                content = actions,
            )
        }
    }
}

/**
 * Progress rail for a staged join. The rail fills to the completed stages plus the current stage's own
 * [progress] when one is given; without one, the current stage pulses.
 */
@Composable
public fun ConnectionSteps(label: String, step: Int, total: Int, progress: Float? = null) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            align = TextAlign.Center,
            color = socialTextSecondary,
            textStyle = PolyTheme.current.typography.body,
        )
        val theme = PolyTheme.current
        // The target is completed stages plus the current stage's share, over total. With step 4,
        // total 5 and progress 0.5 it gives 4.5 / 5 = 0.9. Without progress the current stage
        // counts as whole, giving 1.0.
        val target = ((step.toFloat() + (progress?.coerceIn(0f, 1f) ?: 1f)) / total).coerceIn(0f, 1f)
        // The rail eases toward each new target over twice Motion.standard instead of jumping.
        val fill by Motion.animateFloatAsState(target, tween(Motion.standard * 2))
        val track = theme.shapes.pill
        Box(Modifier.fillMaxWidth().height(STEP_HEIGHT).clip(track).background(theme.componentBackground, track)) {
            // Without progress there are two layers: the pulsing one is drawn first to the end of
            // the current stage, and the solid one is drawn over it up to the completed stages.
            // Only the band between them visibly pulses, for example from 0.8 to 1.0 at step 4 of
            // 5.
            if (progress == null) {
                // Completed stages stay solid; the current one pulses.
                val done by Motion.animateFloatAsState((step.toFloat() / total).coerceIn(0f, 1f), tween(Motion.standard * 2))
                // Swings the alpha between 1 and 0.35 and back in reverse mode, so one full cycle
                // takes 2 * PULSE_MILLIS.
                val pulse by Motion.animateInfiniteFloat(
                    1f,
                    0.35f,
                    infiniteRepeatable(tween(PULSE_MILLIS, easing = LinearEasing), RepeatMode.Reverse),
                )
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth(fill).graphicsLayer { alpha = pulse }
                        .background(theme.accentBrush, track),
                )
                Box(Modifier.fillMaxHeight().fillMaxWidth(done).background(theme.accentBrush, track))
            } else {
                Box(Modifier.fillMaxHeight().fillMaxWidth(fill).background(theme.accentBrush, track))
            }
        }
    }
}

/** A centered status line. */
@Composable
public fun ConnectionMessage(text: String) {
    // No line limit is set, so a long status wraps instead of ending in an ellipsis.
    Text(
        text,
        align = TextAlign.Center,
        color = socialTextSecondary,
        textStyle = PolyTheme.current.typography.body,
    )
}

/** One full-width action in the card. */
@Composable
public fun ConnectionAction(label: String, primary: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // primary picks the Primary style and otherwise Secondary. Every action is full width and
    // Large.
    TextButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        style = if (primary) ControlStyle.Primary else ControlStyle.Secondary,
        size = ControlSize.Large,
        enabled = enabled,
    )
}

/**
 * The surface a card is dressed in for each shell: the lobby panel, a frosted panel with a near-opaque fill
 * and a border in the menu, or the pause glass in game.
 */
@Composable
private fun Modifier.connectionSurface(shell: ScreenShell): Modifier {
    val shape = PolyTheme.shape(CARD_RADIUS)
    // The when is exhaustive over ScreenShell, so a new shell value will not compile until it gets
    // a surface here.
    return when (shell) {
        ScreenShell.Lobby -> panel(CARD_RADIUS)
        ScreenShell.Menu -> {
            val fill = panelSurface
            // Outside the glass theme the fill's alpha is raised to at least OPAQUE_FLOOR, so
            // alpha 0.6 becomes 0.94 while 0.98 stays 0.98. The glass theme keeps the fill as it
            // is.
            sceneFrost(shape).clip(shape)
                .background(if (polyGlassTheme) fill else fill.copy(alpha = max(fill.alpha, OPAQUE_FLOOR)), shape)
                .border(1.dp, socialBorderColor, shape)
        }
        // The glass is clipped to the card shape so the content inside cannot draw past the
        // rounded corners.
        ScreenShell.InGame -> pauseGlass(CARD_RADIUS).clip(shape)
    }
}

/**
 * The connection card shown while terrain loads. While joining, the rail sits on the terrain stage and the
 * actions keep an invisible, disabled cancel button in place.
 */
@Composable
public fun TerrainBody(claim: TerrainCard.Claim, label: String, progress: Float?) {
    // Outside a join the rail is a single stage.
    val step = if (claim.joining) TERRAIN_STEP else 0
    // Outside a join, step 0 of total 1 makes the rail show progress directly. Without progress
    // the target is 1 and the solid layer is 0, so the whole rail pulses.
    val total = if (claim.joining) CONNECTION_STEPS else 1
    ConnectionCard(
        shell = claim.shell,
        title = claim.title,
        server = claim.server,
        subtitle = claim.subtitle,
        content = { ConnectionSteps(label, step, total, progress) },
        actions = {
            if (claim.joining) {
                // An alpha of 0 hides the button but it still takes layout space, so the card's
                // height matches the layouts that show a real action.
                Box(Modifier.fillMaxWidth().graphicsLayer { alpha = 0f }) { ConnectionAction(class_5244.field_24335.string, onClick = {}, enabled = false) }
            }
        },
    )
}

/**
 * Scales [content] for the shell and provides the surface's size as the root size: the lobby scales to the
 * surface against a 1600x900 reference, other shells use a fixed scaled density.
 */
@Composable
private fun CardViewport(shell: ScreenShell, content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // Nothing to lay out at an unusable size.
        if (!usableSize(width, height)) return@BoxWithConstraints
        val outer = LocalDensity.current
        // Only the lobby scales with the surface, using the same 1600x900 fit as HeldSceneFrame.
        // Every other shell gets scaledDensity(1.3f) whatever its size.
        val scale = if (shell == ScreenShell.Lobby) {
            val scale = MenuScale.scale(min(width / 1600f, height / 900f))
            remember(scale, outer.fontScale) { Density(scale.usableScale(), outer.fontScale.usableScale()) }
        } else {
            scaledDensity(1.3f)
        }
        // Content under this provider measures in the chosen density and reads the surface's pixel
        // size as LocalRootSize.
        CompositionLocalProvider(LocalDensity provides scale, LocalRootSize provides Size(width, height)) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

/**
 * The corner radius is shared by the panel, the glass and the clip shape, so all three surfaces
 * round alike.
 */
private val CARD_RADIUS = 20.dp
/**
 * The card never grows wider than this, though it can shrink to fit narrow surfaces.
 */
private val CARD_WIDTH = 420.dp
private val ICON_SIZE = 64.dp
/**
 * The rail is thin, and its track is clipped to a pill shape so both fill layers take rounded
 * ends.
 */
private val STEP_HEIGHT = 3.dp
/**
 * This is the time for one direction of the pulse.
 */
private const val PULSE_MILLIS = 900

/** Fade progress after which the card starts to appear. */
private const val CARD_LEAD = 0.35f

/** How far the card lifts into place, in density-independent pixels. */
private const val CARD_LIFT = 14f

/** Frost applied to the held scene at full fade. */
private const val SKY_FROST = 0.4f

/**
 * This is the duration of the hold's fade from its start value up to 1.
 */
private const val SETTLE_MILLIS = 300

/** Duration of the cover fade. */
private const val COVER_MILLIS = 400

/** Dim drawn over the held scene at full fade. */
private const val SCENE_DIM = 0.22f

/** Minimum alpha of the menu card's fill outside the glass theme. */
private const val OPAQUE_FLOOR = 0.94f

/** Number of stages in a join. */
internal const val CONNECTION_STEPS = 5

/** The stage the rail sits on while terrain loads. */
internal const val TERRAIN_STEP = 4

internal const val TERRAIN_LABEL = "Loading terrain"
