/*
 * Compose modifiers and small composables for the lobby shell, most of which report a surface's
 * position to a glass registry after layout. LocalRootSize and LocalGlassRegistry supply the root
 * size and the target registry, which is LobbyGlass by default. panel, sceneBlur, sceneFrost and
 * popup all go through sceneGlass. sceneGlass decides whether to register and under which set,
 * then hands off to glassBounds, which turns pixel bounds into root-relative fractions on every
 * global positioning pass. Each registration is keyed by a remembered object and removed when its
 * effect keys change or the surface leaves composition. The rest covers hover-driven scene focus
 * with a linger delay, icons, head shapes and the play button.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.floor
import kotlinx.coroutines.delay
import org.melmevik.design.ui.components.ButtonDefaults
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.popupSurface
import org.melmevik.design.ui.components.polyGlassSurface
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.polyGlassTheme
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialWindowShape
import org.melmevik.polyplus.client.gui.translucentSurfaces
import org.melmevik.polyplus.client.lobby.GlassRegistry
import org.melmevik.polyplus.client.lobby.LobbyGlass
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Scene-panel modifier kit for the lobby shell: the building blocks that let
 * lobby surfaces register their bounds for the scene glass passes.
 */

/** The root's size, read by the scene-glass modifiers. */
val LocalRootSize = staticCompositionLocalOf { Size.Zero }

/** Where scene panels register their bounds; defaults to [LobbyGlass]. */
val LocalGlassRegistry = staticCompositionLocalOf<GlassRegistry> { LobbyGlass }

/**
 * Time lobbyHover waits after the pointer leaves before clearing the scene focus.
 */
private const val HOVER_LINGER_MILLIS = 1400L
/**
 * Corner radius of the play button shape.
 */
private val PLAY_RADIUS = 12.dp

/**
 * Top-left corner radius of [shape]'s outline for [size], or 0 when the outline
 * isn't rounded.
 */
private fun cornerRadius(shape: Shape, size: Size, direction: LayoutDirection, density: Density): Float {
    // The outline is built at the node's measured size, and only Rounded outlines carry corners,
    // so rectangles and generic paths yield 0. Only the top-left x radius is read, so per-corner
    // or elliptical radii collapse to that single value.
    val outline = shape.createOutline(size, direction, density)
    return (outline as? Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
}

/**
 * Registers this scene surface's bounds for the glass passes: the centre and
 * half-extent as root-relative fractions and the corner radius as a
 * root-height fraction.
 */
private fun Modifier.glassBounds(
    root: Size,
    shape: Shape,
    density: Density,
    direction: LayoutDirection,
    register: (LobbyGlass.Panel) -> Unit,
): Modifier = onGloballyPositioned { coordinates ->
    val bounds = coordinates.boundsInRoot()
    // Until the root size is known (Size.Zero by default) the divisions would give infinity or
    // NaN, so nothing is registered.
    if (root.width > 0f && root.height > 0f) {
        // For a 1000x500 root and bounds from (100,50) to (300,150), the centre (200,100) becomes
        // (0.2, 0.2), and the half extents 100 and 50 become 0.1 each.
        val centerX = bounds.center.x / root.width
        val centerY = bounds.center.y / root.height
        val halfX = (bounds.width / 2f) / root.width
        val halfY = (bounds.height / 2f) / root.height
        // The radius is measured in pixels against the node's own size. It is then divided by root
        // height, so 12px on a 500px root gives 0.024.
        val radius = cornerRadius(shape, coordinates.size.toSize(), direction, density)
        register(
            LobbyGlass.Panel(
                centerX,
                centerY,
                halfX,
                halfY,
                radius / root.height,
            ),
        )
    }
}

/**
 * Centers vertically on the exact midline: places at the floored offset and
 * translates by the fractional remainder.
 */
fun Modifier.centerVerticallyExact(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0))
    // With unbounded height the slot is the child's own height, so the offset is 0. The child was
    // measured with minHeight 0 so it can be shorter than the slot.
    val height = if (constraints.hasBoundedHeight) constraints.maxHeight else placeable.height
    // For a 41px slot and a 20px child this is 10.5. That gives a whole offset of 10 and a 0.5px
    // translation.
    val fraction = (height - placeable.height) / 2f
    val whole = floor(fraction).toInt()
    // Width is clamped to the incoming constraints, and the child is placed at x 0.
    layout(constraints.constrainWidth(placeable.width), height) {
        // The fractional part is applied as a layer translation, so it moves the drawing without
        // changing layout positions.
        placeable.placeWithLayer(0, whole) { translationY = fraction - whole }
    }
}

/**
 * Registers [shape]'s bounds for the scene-blur passes while [active], and with
 * [LobbyGlass]'s layout while it is the registry and [layout] holds.
 * [Modifier.sceneBlur]'s floating variant clears [layout] by default.
 */
@Composable
private fun Modifier.sceneGlass(shape: Shape, active: Boolean, floating: Boolean, layout: Boolean = !floating): Modifier {
    val root = LocalRootSize.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // Identity of this call site in composition, used as the key for put, putFloating, layout and
    // remove.
    val id = remember { Any() }
    val registry = LocalGlassRegistry.current
    // Whenever active or the registry changes, or the surface leaves composition, the previous
    // registration is removed from the registry that was current when the effect started.
    DisposableEffect(id, active, registry) {
        onDispose { registry.remove(id) }
    }
    // Layout registration only ever goes to LobbyGlass itself; a substituted registry never
    // receives it.
    val keepLayout = registry === LobbyGlass && layout
    // With nothing to register, the modifier comes back unchanged and no positioning callback is
    // attached.
    if (!active && !keepLayout) return this
    return glassBounds(root, shape, density, direction) { panel ->
        if (keepLayout) LobbyGlass.layout(id, panel)
        if (active) {
            // Overlays go into the floating set; ordinary panels go into the regular set.
            if (floating) registry.putFloating(id, panel) else registry.put(id, panel)
        }
    }
}

/** Standard panel shell; on the glass theme it also layers a [polyGlassSurface] lens. */
@Composable
fun Modifier.panel(radius: Dp = LobbyLayout.PanelRadius): Modifier {
    // The panel shape comes from the theme at the requested radius.
    val shape = PolyTheme.shape(radius)
    val glass = polyGlassTheme
    // On the glass theme the blur registration is off. Because floating is false, layout still
    // defaults to true, so the panel keeps registering with LobbyGlass's layout there.
    return sceneGlass(shape, active = !glass, floating = false)
        .then(if (glass) Modifier.polyGlassSurface(shape, tinted = true) else Modifier)
        .clip(shape)
        .background(panelSurface)
        .border(1.dp, socialBorderColor, shape)
}

/**
 * Registers this surface's screen bounds for the scene-blur pass on translucent,
 * non-glass themes once the root size is known.
 *
 * Pass [floating] for an overlay (popup, dialog, toast) that renders above
 * other panels: it is then registered in the registry's floating set.
 */
@Composable
fun Modifier.sceneBlur(shape: Shape, floating: Boolean = true, layout: Boolean = !floating): Modifier {
    // Blur needs three things together: a non-glass theme, a translucent preset and a known root
    // size.
    val active = !polyGlassTheme && PolyTheme.current.translucentSurfaces && LocalRootSize.current != Size.Zero
    return sceneGlass(shape, active, floating, layout)
}

/**
 * A Poly surface on every preset: translucent presets get the scene blur, the
 * glass theme a [polyGlassSurface] lens instead.
 */
@Composable
fun Modifier.sceneFrost(shape: Shape, floating: Boolean = true, layout: Boolean = !floating): Modifier {
    val glass = polyGlassTheme
    // sceneBlur is called on every theme so the composable call structure stays the same when the
    // theme switches; on the glass theme its result is dropped.
    val blurred = sceneBlur(shape, floating, layout)
    return if (glass) polyGlassSurface(shape, tinted = true) else blurred
}

/**
 * Convenience overload that turns a Dp radius into the theme's shape.
 */
@Composable
fun Modifier.sceneFrost(radius: Dp, floating: Boolean = true, layout: Boolean = !floating): Modifier =
    sceneFrost(PolyTheme.shape(radius), floating, layout)

/** Frosted popup surface: a floating scene blur under [popupSurface]. */
@Composable
fun Modifier.popup(shape: Shape = socialWindowShape): Modifier =
    sceneBlur(shape).popupSurface(shape, sampled = false)

/** A card / row surface. */
@Composable
fun Modifier.card(radius: Dp = 16.dp, selected: Boolean = false): Modifier =
    themedSurface(SurfaceKind.Card, PolyTheme.shape(radius), selected = selected)

/**
 * Focuses the lobby scene on [name] while hovered, and clears the focus
 * [HOVER_LINGER_MILLIS] after leave unless it was refocused meanwhile.
 */
@Composable
fun lobbyHover(name: String?): Modifier {
    // The hover state supplies both the hovered flag and the interaction source wired up below.
    val hover = rememberHoverState()
    val hovered = hover.hovered
    // The effect restarts on each change of hovered, which cancels a pending linger delay when the
    // pointer comes back.
    LaunchedEffect(hovered) {
        if (hovered) {
            // A null name focuses nothing in particular; PlayButton passes null when zoom is off.
            LobbyScene.focus(name)
        } else if (LobbyScene.focused == name) {
            // Linger before clearing; a refocus inside the window keeps it.
            delay(HOVER_LINGER_MILLIS)
            // The check is repeated after the delay, so a focus taken by another surface in the
            // meantime is left alone.
            if (LobbyScene.focused == name) LobbyScene.focus(null)
        }
    }
    // The focus is relinquished when name changes or the modifier leaves composition.
    DisposableEffect(name) { onDispose { LobbyScene.relinquish(name) } }
    // Hover tracking only; the focus is driven by the effect above.
    return Modifier.hoverable(hover.interactionSource)
}

/** A lobby glyph from `assets/polyplus/mainmenu/<name>.svg`, drawn with [ThemedIcon] in [tint]. */
@Composable
fun LobbyIcon(name: String, tint: Color = socialTextPrimary, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    // A name of play resolves to assets/polyplus/mainmenu/play.svg.
    ThemedIcon("assets/polyplus/mainmenu/$name.svg", tint, size, modifier)
}

/** The head-crop shape for [size]: 8dp corners at 32dp and up, 6dp below. */
@Composable
fun headShape(size: Dp): Shape = PolyTheme.shape(if (size >= 32.dp) 8.dp else 6.dp)

/**
 * The primary play button: the theme's accent fill in a [PLAY_RADIUS] pill,
 * focusing the scene on the local player while hovered.
 */
@Composable
fun PlayButton(modifier: Modifier, label: String, sub: String?, onClick: () -> Unit) =
    PlayButton(modifier, label, sub, onClick = onClick, zoom = true)

/**
 * Full overload. The shorter one forwards here with zoom set to true.
 */
@Composable
fun PlayButton(modifier: Modifier, label: String, sub: String?, zoom: Boolean, onClick: () -> Unit) {
    // With zoom on, hovering focuses the scene on the local player's name.
    val play = lobbyHover(if (zoom) ClientPlatform.localPlayerName() else null)
    // The same shape is shared by the glass lens, the clip, the accent fill and the control's
    // indication.
    val shape = PolyTheme.shape(PLAY_RADIUS)
    // Hover comes first, then the fixed height. The glass lens is applied before clipping, and the
    // accessible label joins label and sub, for example "Play, Skywars".
    Column(
        modifier = modifier
            .then(play)
            .height(LobbyLayout.PlayHeight)
            .then(if (polyGlassTheme) Modifier.polyGlassSurface(shape, tinted = false) else Modifier)
            .clip(shape)
            .background(PolyTheme.current.accentBrush, shape)
            .control(label = if (sub == null) label else "$label, $sub", onClick = onClick, shape = shape, style = ButtonDefaults.lift),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One content colour serves both lines; the sub line uses it at 80% alpha.
        val ink = ButtonDefaults.contentColor(ControlStyle.Primary)
        // The label is forced to a single line and ellipsized rather than wrapped.
        Text(label, color = ink, style = PolyTheme.current.typography.body.copy(fontSize = 22.sp, fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        // The sub line appears only when given. The column centres the lines vertically with 1dp
        // between them.
        if (sub != null) {
            Text(sub, color = ink.copy(alpha = 0.8f), style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}
