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
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.components.themedSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialWindowShape
import org.melmevik.polyplus.client.gui.translucentSurfaces
import org.melmevik.polyplus.client.lobby.GlassRegistry
import org.melmevik.polyplus.client.lobby.LobbyGlass
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The root content size; glass bounds are reported as fractions of it. */
val LocalRootSize = staticCompositionLocalOf { Size.Zero }

/** The glass registry that scene surfaces register with, as a composition local. */
val LocalGlassRegistry = staticCompositionLocalOf<GlassRegistry> { LobbyGlass }

/** How long a control keeps [LobbyScene.focused] after the pointer leaves it. */
private const val HOVER_LINGER_MILLIS = 1400L

/** The play button's corner radius. */
private val PLAY_RADIUS = 12.dp

/** Corner radius of [shape], resolved at the laid-out [size]. Non-rounded shapes report zero. */
private fun cornerRadius(shape: Shape, size: Size, direction: LayoutDirection, density: Density): Float {
    // Only the top-left horizontal radius is read, and any non-rounded outline yields zero.
    val corner = (shape.createOutline(size, direction, density) as? Outline.Rounded)?.roundRect
    return corner?.topLeftCornerRadius?.x ?: 0f
}

/**
 * Reports a surface's bounds as fractions of the root size; the corner radius is a fraction of
 * the root height. Nothing is reported while the root size is empty.
 */
private fun Modifier.glassBounds(
    root: Size, shape: Shape, density: Density, direction: LayoutDirection,
    register: (LobbyGlass.Panel) -> Unit,
): Modifier = onGloballyPositioned { coordinates ->
    val bounds = coordinates.boundsInRoot()
    // An empty root would make every fraction below divide by zero.
    if (root.width <= 0f || root.height <= 0f) return@onGloballyPositioned
    // For example, a root of 1000x500 and bounds of x 100..300, y 50..150 give a centre of (0.2,
    // 0.2) and half sizes of (0.1, 0.1). A 12 px radius becomes 0.024.
    register(LobbyGlass.Panel(
        centerX = bounds.center.x / root.width,
        centerY = bounds.center.y / root.height,
        halfWidth = (bounds.right - bounds.left) / 2f / root.width,
        halfHeight = (bounds.bottom - bounds.top) / 2f / root.height,
        radius = cornerRadius(shape, coordinates.size.toSize(), direction, density) / root.height,
    ))
}

/**
 * Centres its child vertically: it is placed at the floored offset, and the remaining fraction
 * of a pixel is applied as a layer translation, so the centre is exact.
 */
fun Modifier.centerVerticallyExact() = this.layout { measurable, constraints ->
    val inner = measurable.measure(constraints.copy(minHeight = 0))
    // With unbounded height the slot is the child's own height, so the delta is zero and nothing
    // moves.
    val slot = if (constraints.hasBoundedHeight) constraints.maxHeight else inner.height
    // Half the free space may be fractional. For example, a slot of 21 px and a child of 10 px
    // give a delta of 5.5, so the child is placed at 5 and the layer adds the remaining 0.5.
    val delta = (slot - inner.height) / 2f
    val top = floor(delta).toInt()
    layout(constraints.constrainWidth(inner.width), slot) {
        inner.placeWithLayer(0, top) { translationY = delta - top }
    }
}

/**
 * While [active], registers this surface's bounds with the glass registry under a key kept for
 * this composition; [floating] registers it as a floating panel. The registration is dropped on
 * dispose.
 */
@Composable
private fun Modifier.sceneGlass(shape: Shape, active: Boolean, floating: Boolean): Modifier {
    val root = LocalRootSize.current
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // Each composition gets its own identity object, so surfaces with the same shape never
    // overwrite each other's entries.
    val key = remember { Any() }
    val registry = LocalGlassRegistry.current
    // This is installed before the inactive early return and is keyed on active, so turning a
    // surface inactive or switching registry removes the earlier registration instead of leaving a
    // stale panel behind.
    DisposableEffect(key, active, registry) { onDispose { registry.remove(key) } }
    // Inactive surfaces attach no positioning callback, so they never register.
    if (!active) return this
    // The callback is remembered so it stays the same object across recompositions unless
    // floating, the registry or the key changes.
    val register = remember(floating, registry, key) {
        { panel: LobbyGlass.Panel -> if (floating) registry.putFloating(key, panel) else registry.put(key, panel) }
    }
    return glassBounds(root, shape, density, direction, register)
}

/**
 * A panel surface: the scene glass behind it (liquid glass in that theme), clipped, filled with
 * the panel surface and outlined with a 1dp border.
 */
@Composable
fun Modifier.panel(radius: Dp = 20.dp): Modifier {
    val glassTheme = liquidGlassTheme
    val shape = OneConfigTheme.shape(radius)
    // The scene glass is registered only outside the liquid glass theme, but it is always called
    // so its dispose effect stays in place.
    val cutAhead = sceneGlass(shape, !glassTheme, false)
    val glass = if (glassTheme) Modifier.liquidGlass(shape, true) else Modifier
    return cutAhead
        .then(glass)
        .clip(shape)
        .background(panelSurface)
        .border(1.dp, socialBorderColor, shape)
}

/**
 * Registers the scene blur behind this surface when the theme uses translucent surfaces and the
 * root size is known. In the liquid glass theme it does nothing.
 */
@Composable
fun Modifier.sceneBlur(shape: Shape, floating: Boolean = true): Modifier {
    val frostedTheme = !liquidGlassTheme && OneConfigTheme.current.translucentSurfaces
    // Until the root size is known, the surface stays inactive, because its bounds could not be
    // expressed as fractions.
    return sceneGlass(shape, frostedTheme && LocalRootSize.current != Size.Zero, floating)
}

/** [sceneBlur], or the liquid glass surface in the liquid glass theme. */
@Composable
fun Modifier.sceneFrost(shape: Shape, floating: Boolean = true): Modifier {
    val glassTheme = liquidGlassTheme
    // The blur is evaluated in both themes so the composable calls stay the same. In the liquid
    // glass theme it registers nothing.
    val blurred = sceneBlur(shape, floating)
    return if (glassTheme) liquidGlass(shape, true) else blurred
}

/** [sceneFrost] with the theme's shape for [radius]. */
@Composable
fun Modifier.sceneFrost(radius: Dp, floating: Boolean = true): Modifier =
    sceneFrost(OneConfigTheme.shape(radius), floating)

/** The same treatment for floating surfaces: popups, menus, hovercards. */
@Composable
fun Modifier.popup(shape: Shape = socialWindowShape): Modifier =
    sceneBlur(shape).popupSurface(shape, false)

/** A card surface in the theme's card styling. */
@Composable
fun Modifier.card(radius: Dp = 16.dp, selected: Boolean = false): Modifier =
    themedSurface(SurfaceKind.Card, OneConfigTheme.shape(radius), selected)

/**
 * Hover wiring for a lobby control: hovering focuses [name] in the lobby scene, and leaving
 * clears that focus after [HOVER_LINGER_MILLIS] if it is still held by [name].
 */
@Composable
fun lobbyHover(name: String?): Modifier {
    val state = rememberHoverState()
    val hovered = state.hovered
    // The effect restarts whenever hovered changes, so hovering again cancels a pending linger
    // delay.
    LaunchedEffect(hovered) {
        if (hovered) {
            LobbyScene.focus(name)
        } else if (LobbyScene.focused == name) {
            delay(HOVER_LINGER_MILLIS)
            // This check is repeated after the delay because another control may have taken focus
            // meanwhile, and that focus must be kept.
            if (LobbyScene.focused == name) LobbyScene.focus(null)
        }
    }
    DisposableEffect(name) {
        // Focus is cleared only if this name still holds it, so disposing one control never clears
        // another's focus.
        onDispose { if (LobbyScene.focused == name) LobbyScene.focus(null) }
    }
    return Modifier.hoverable(state.interactionSource)
}

/** A main-menu glyph from the bundled asset set; the logo names map to the brand mark. */
@Composable
fun LobbyIcon(name: String, tint: Color = socialTextPrimary, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    ThemedIcon(
        if (name == "logo" || name == "footer-logo") "assets/polyplus/brand/oneclient.svg" else "assets/polyplus/mainmenu/$name.svg",
        tint, size, modifier,
    )
}

/** Avatar shape per head size: a larger corner from 32dp up. */
@Composable
fun headShape(size: Dp): Shape = OneConfigTheme.shape(if (size >= 32.dp) 8.dp else 6.dp)

/** [PlayButton] with [zoom] enabled. */
@Composable
fun PlayButton(modifier: Modifier, label: String, sub: String?, onClick: () -> Unit) =
    PlayButton(modifier, label, sub, true, onClick)

/**
 * The accent-filled play button showing [label] and an optional [sub] line. With [zoom], hovering
 * it focuses the local player in the lobby scene.
 */
@Composable
fun PlayButton(
    modifier: Modifier, label: String, sub: String?, zoom: Boolean, onClick: () -> Unit,
) {
    val shape = OneConfigTheme.shape(PLAY_RADIUS)
    // Without zoom, the hover wiring still runs, but with a null name.
    val owner = if (zoom) ClientPlatform.localPlayerName() else null
    val pressable = modifier.then(lobbyHover(owner)).height(LobbyLayout.playHeight)
    Column(
        modifier = pressable
            .then(if (liquidGlassTheme) Modifier.liquidGlass(shape, false) else Modifier)
            .clip(shape)
            .background(OneConfigTheme.current.accentBrush, shape)
            .oneConfigClickable(text = if (sub == null) label else "$label, $sub", onClick = onClick, shape = shape, animation = ButtonDefaults.lift),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val ink = ButtonDefaults.contentColor(ControlStyle.Primary)
        Text(label, Modifier, ink, OneConfigTheme.current.typography.body.copy(fontSize = 22.sp, fontWeight = FontWeight.Medium), 1, TextOverflow.Ellipsis, false)
        if (sub != null) Text(sub, Modifier, ink.copy(alpha = 0.80f), OneConfigTheme.current.typography.small, 1, TextOverflow.Ellipsis, false)
    }
}
