package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import java.util.UUID
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.floor
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.ui.components.liquidGlass
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialCardBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.socialPopupBackground
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.socialWindowShape
import org.melmevik.polyplus.client.gui.translucentSurfaces
import org.melmevik.polyplus.client.lobby.GlassRegistry
import org.melmevik.polyplus.client.lobby.LobbyGlass
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Root content size in pixels, used by [panel] and [sceneFrost] to normalize glass bounds. */
internal val LocalRootSize = staticCompositionLocalOf { Size.Zero }

/** The glass registry for the current tree; defaults to the shared [LobbyGlass]. */
internal val LocalGlassRegistry = staticCompositionLocalOf<GlassRegistry> { LobbyGlass }

/** How long a hover focus lingers after the pointer leaves, in milliseconds. */
private const val HOVER_LINGER_MILLIS = 1400L

/** How far the play button's fill is blended toward white while hovered. */
private const val PLAY_HOVER_LIFT = 0.10f

/** Alphas of the highlight's hover wash and press flash. */
private const val HIGHLIGHT_HOVER_ALPHA = 0.08f
private const val HIGHLIGHT_PRESS_ALPHA = 0.14f

/** Fade duration of the highlight, in milliseconds. */
private const val HIGHLIGHT_FADE_MILLIS = 120

/** Reports this element's bounds in root to [register], normalized to [root]; skipped while [root] is empty. */
private fun Modifier.glassBounds(
    root: Size,
    radiusPx: Float,
    register: (LobbyGlass.Panel) -> Unit,
): Modifier = onGloballyPositioned { coordinates ->
    val bounds = coordinates.boundsInRoot()
    // The root size stays Size.Zero until it is measured. Registering before then would divide by
    // zero, so nothing is reported.
    if (root.width > 0f && root.height > 0f) {
        // Center and half-extents are fractions of the root, and the radius is a fraction of root
        // height only. For example, a root of 1000x500 and bounds 200x100 centered at (250, 100)
        // with a 20 px radius give 0.25, 0.2, 0.1, 0.1 and 0.04.
        register(
            LobbyGlass.Panel(
                bounds.center.x / root.width,
                bounds.center.y / root.height,
                (bounds.width / 2f) / root.width,
                (bounds.height / 2f) / root.height,
                radiusPx / root.height,
            ),
        )
    }
}

/** Centers content vertically at the exact fractional midpoint: it is placed at the floored
 *  offset and the remaining fraction is applied as a layer translation. */
fun Modifier.centerVerticallyExact(): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0))
    // With unbounded height the layout takes the child's own height, so centered is 0 and nothing
    // is shifted.
    val height = if (constraints.hasBoundedHeight) constraints.maxHeight else placeable.height
    val centered = (height - placeable.height) / 2f
    // floor rather than truncation keeps the remainder non-negative even when the child is taller
    // and centered is negative.
    val snapped = floor(centered).toInt()
    layout(constraints.constrainWidth(placeable.width), height) {
        // Only the fractional remainder goes into the layer translation, so it always stays in [0,
        // 1) pixel. For example, a height of 21 and a child of 10 give centered 5.5, snapped 5 and
        // translationY 0.5.
        placeable.placeWithLayer(0, snapped) { translationY = centered - snapped }
    }
}

/** Panel surface: liquid glass under the liquid-glass theme, otherwise registered glass bounds;
 *  then clipped, filled and bordered. */
@Composable
fun Modifier.panel(radius: Dp = 20.dp): Modifier {
    val shape = ppShape(radius)
    val root = LocalRootSize.current
    val radiusPx = with(LocalDensity.current) { radius.toPx() }
    // This identity object stays stable across recompositions and keys this element's entry in the
    // registry.
    val key = remember { Any() }
    val glass = liquidGlassTheme
    val registry = LocalGlassRegistry.current
    // Keyed on glass and registry, so a theme switch or a new registry removes the entry from the
    // registry it was put in.
    DisposableEffect(key, glass, registry) {
        onDispose { registry.remove(key) }
    }
    val frost = if (glass) {
        Modifier.liquidGlass(shape, true)
    } else {
        Modifier.glassBounds(root, radiusPx) { registry.put(key, it) }
    }
    return this
        .then(frost)
        .clip(shape)
        .background(panelSurface)
        .border(1.dp, socialBorderColor, shape)
}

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

/** Frosts this element over the scene: liquid glass under the liquid-glass theme, otherwise its
 *  bounds are registered while surfaces are translucent. A [floating] element is registered as floating. */
@Composable
fun Modifier.sceneFrost(radius: Dp, floating: Boolean = true): Modifier {
    val root = LocalRootSize.current
    val radiusPx = with(LocalDensity.current) { radius.toPx() }
    val glass = liquidGlassTheme
    // While the root is unmeasured, under liquid glass, or without translucent surfaces, nothing
    // is registered.
    val active = !glass && OneConfigTheme.current.translucentSurfaces && root != Size.Zero
    val key = remember { Any() }
    val registry = LocalGlassRegistry.current
    // Keyed on active, so turning it off removes any previously registered entry.
    DisposableEffect(key, active, registry) {
        onDispose { registry.remove(key) }
    }
    // Under liquid glass this returns only the glass effect; no bounds are registered and no clip
    // or fill is added here.
    if (glass) return liquidGlass(ppShape(radius), true)
    if (!active) return this
    return glassBounds(root, radiusPx) { if (floating) registry.putFloating(key, it) else registry.put(key, it) }
}

/**
 * The shadow comes before the clip so it is drawn outside the shape. Popups register their bounds
 * as non-floating.
 */
@Composable
fun Modifier.popup(shape: Shape = socialWindowShape): Modifier {
    return this
        .then(
            if (OneConfigTheme.current.shadowEnabled) Modifier.shadow(
                elevation = 12.dp,
                shape = shape,
                ambientColor = OneConfigTheme.current.shadowColor,
                spotColor = OneConfigTheme.current.shadowColor,
            ) else Modifier,
        )
        .sceneFrost(shape, floating = false)
        .clip(shape)
        .background(socialPopupBackground)
        .border(1.dp, socialBorderColor, shape)
}

/**
 * Unlike panel, a card never registers glass bounds. It only gets liquid glass under that theme,
 * and the accent border marks it as selected.
 */
@Composable
fun Modifier.card(radius: Dp = 16.dp, selected: Boolean = false): Modifier {
    val shape = ppShape(radius)
    return this
        .then(if (liquidGlassTheme) Modifier.liquidGlass(shape) else Modifier)
        .clip(shape)
        .background(socialCardBackground)
        .border(1.dp, if (selected) OneConfigTheme.accent else socialBorderColor, shape)
}

/** Reports hover to the scene: entering focuses [name]; after leaving, the focus is cleared
 *  once [HOVER_LINGER_MILLIS] have passed if [name] is still focused. */
@Composable
fun lobbyHover(name: String?): Modifier {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The effect restarts on every hover change, so re-entering during the delay cancels the
    // pending clear.
    LaunchedEffect(hovered) {
        if (hovered) {
            LobbyScene.focus(name)
        } else if (LobbyScene.focused == name) {
            delay(HOVER_LINGER_MILLIS)
            // Another element may have taken focus during the delay, so focus is checked again.
            if (LobbyScene.focused == name) LobbyScene.focus(null)
        }
    }
    // This runs with the previous name when name changes or when the element leaves composition.
    DisposableEffect(name) { onDispose { if (LobbyScene.focused == name) LobbyScene.focus(null) } }
    return Modifier.hoverable(interaction)
}

/** Single-line text, ellipsized when it overflows. */
@Composable
fun Label(
    text: String,
    size: TextUnit = TextUnit.Unspecified,
    modifier: Modifier = Modifier,
    color: Color = socialTextPrimary,
    weight: FontWeight = FontWeight.Normal,
    // The names the other callers give the size and weight.
    fontSize: TextUnit = size,
    fontWeight: FontWeight = weight,
) = SocialText(text, fontSize, modifier, color, fontWeight, maxLines = 1, overflow = TextOverflow.Ellipsis)

/** Draws the main-menu SVG icon named [name]. */
@Composable
fun LobbyIcon(name: String, tint: Color = socialTextPrimary, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    // [name] must match an SVG file stem under assets/polyplus/mainmenu.
    ThemedIcon("assets/polyplus/mainmenu/$name.svg", tint, size, modifier)
}

/** Head corner radius: 8.dp from a 32.dp head up, 6.dp below. */
@Composable
fun headShape(size: Dp): Shape = ppShape(if (size >= 32.dp) 8.dp else 6.dp)

/** The face of the player [uuid]'s skin, [size] square, in the head shape for that size. */
@Composable
fun MinecraftHead(uuid: UUID, size: Dp, modifier: Modifier = Modifier) = PlayerHead(uuid, size, modifier, shape = headShape(size))

/** [PlayButton] with zoom enabled. */
@Composable
fun PlayButton(modifier: Modifier, label: String, sub: String?, onClick: () -> Unit) =
    PlayButton(modifier, label, sub, zoom = true, onClick)

/**
 * Accent play button with a [label] and an optional [sub] line.
 *
 * With [zoom], hovering it focuses the local player in the scene.
 */
@Composable
fun PlayButton(modifier: Modifier, label: String, sub: String?, zoom: Boolean, onClick: () -> Unit) {
    // Without zoom the name is null, so hovering this button focuses null instead of a player.
    val lobbyHover = lobbyHover(if (zoom) ClientPlatform.localPlayerName() else null)
    // This hover source drives only the fill color; it is separate from the scene-hover
    // interaction above.
    val (core, hovered) = rememberSocialHover()
    val fill by animateColorAsState(
        if (hovered) lerp(OneConfigTheme.accent, Color.White, PLAY_HOVER_LIFT) else OneConfigTheme.accent,
    )
    val cardRadius = ppShape(12.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .then(lobbyHover)
            .height(LobbyLayout.playHeight)
            .clip(cardRadius)
            .background(fill)
            .hoverable(core)
            .clickableWithSound(if (sub == null) label else "$label, $sub", shape = cardRadius, onClick = onClick),
    ) {
        val ink = OneConfigTheme.current.accentTextColor
        Label(label, 22.sp, color = ink, weight = FontWeight.Medium)
        if (sub != null) Label(sub, 12.sp, color = ink.copy(alpha = 0.8f))
    }
}

/** Provides a [ShapedHighlight] in [shape], tinted with the primary text color, as the local indication for [content]. */
@Composable
fun LobbyHighlight(shape: Shape? = socialFieldShape, content: @Composable () -> Unit) {
    val white = socialTextPrimary
    // Rebuilt only when the shape or the text color changes.
    val indication = remember(shape, white) { ShapedHighlight(shape, white) }
    CompositionLocalProvider(LocalIndication provides indication, content = content)
}
