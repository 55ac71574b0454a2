package org.melmevik.polyplus.client.gui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PageTitle
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.sceneFrost
import org.melmevik.polyplus.client.gui.pausescreen.pauseGlass
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.graphicsLayer
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.polyplus.client.gui.socialWindowScrim
import androidx.compose.ui.text.font.FontWeight
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.Wordmark
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.gui.MenuBackdrop
import org.melmevik.polyplus.client.gui.MenuGlass
import org.melmevik.polyplus.client.gui.MenuPanorama
import org.melmevik.polyplus.client.gui.lobbyshell.LocalGlassRegistry
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import org.melmevik.polyplus.client.gui.usableSize
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import kotlin.math.min
import org.melmevik.polyplus.client.gui.MenuScale
import org.melmevik.polyplus.client.gui.lobbyshell.LocalRootSize
import org.melmevik.polyplus.client.gui.scaledDensity
import org.melmevik.polyplus.client.gui.usableScale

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
        else -> this.drawBehind { drawBlurredPanel(size, Theme.current, BACKDROP_RADIUS, 0.6f * panelAlpha) }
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
        ShellBody(host, title, chrome, revealLift, content)
    }
}

/**
 * A panel with a [PageTitle] header (a back button, or a close button when [close] is set)
 * and the page [content]. Its surface is decided by [shell].
 */
@Composable
internal fun ShellPanel(
    title: String,
    onBack: () -> Unit,
    shell: ScreenShell,
    modifier: Modifier = Modifier,
    close: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Null when no vanilla switch is provided. Then both the settings button and the switch hint
    // are left out.
    val screen = LocalVanillaSwitch.current
    Column(
        modifier = modifier
            .shellSurface(shell)
            .padding(start = if (close) 20.dp else 16.dp, top = 12.dp, end = if (close) 12.dp else 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(HeaderHeight),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The close flag picks exactly one of the back button or the close button.
            if (!close) BackButton(onBack)
            // The weighted title takes all the spare width, which pushes the icon buttons to the
            // end of the row.
            PageTitle(title, Modifier.weight(1f))
            if (screen != null) {
                // Remembered so the button gets the same handler instance on every recomposition.
                val openSettings = remember { PolyPlusOneConfigIntegration::openScreensSettings }
                IconButton(
                    icon = "assets/polyplus/mainmenu/settings-02.svg",
                    contentDescription = "Switch to the vanilla screen",
                    onClick = openSettings,
                    placement = TooltipPlacement.BelowEnd,
                )
            }
            if (close) {
                IconButton(
                    icon = "assets/polyplus/mainmenu/x-close.svg",
                    contentDescription = "Close",
                    onClick = onBack,
                    placement = TooltipPlacement.BelowEnd,
                )
            }
        }
        // The hint needs all three conditions: a switch is present, its switchHint flag is set,
        // and the global dismissed flag is still unset.
        if (screen != null && screen.switchHint && !VanillaScreenHint.dismissed) SwitchHint()
        // The page content is composed without the vanilla switch.
        CompositionLocalProvider(LocalVanillaSwitch provides null) { content() }
    }
}

/**
 * The panel surface for [shell]: the lobby panel for [ScreenShell.Lobby], the
 * pause glass for [ScreenShell.InGame], and a frosted, bordered panel for
 * [ScreenShell.Menu]. Only [ScreenShell.Menu] reacts to the social-theme toggle.
 */
@Composable
private fun Modifier.shellSurface(shell: ScreenShell): Modifier {
    // One shape is shared by clip, background and border so all three follow the same radius.
    val shape = OneConfigTheme.shape(ShellModal.Radius)
    return when (shell) {
        ScreenShell.Lobby -> panel(ShellModal.Radius)
        ScreenShell.InGame -> pauseGlass(radius = ShellModal.Radius).clip(shape)
        ScreenShell.Menu -> {
            // Example: a fill at alpha 0.6 is drawn at 0.94 without liquid glass, while 0.98 stays
            // 0.98.
            val fill = panelSurface
            // Clipping after the frost keeps the blurred backdrop inside the rounded corners.
            val backdrop = this.sceneFrost(shape).clip(shape)
            // Without the liquid-glass theme the fill is kept nearly opaque.
            val fillOrOpaque = if (liquidGlassTheme) fill else fill.copy(alpha = maxOf(fill.alpha, 0.94f))
            // Fill is drawn over the frost, then the border over the fill, so the border stays
            // visible.
            backdrop
                .background(fillOrOpaque, shape)
                .border(1.dp, socialBorderColor, shape)
        }
    }
}

/** A one-line hint pointing to OneClient's Screens settings, with a button that
 *  opens them and one that dismisses the [VanillaScreenHint]. */
@Composable
private fun SwitchHint() {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weight gives the text whatever width the buttons leave; one line with an ellipsis keeps
        // the row height fixed when narrow.
        Text(
            "Prefer the vanilla screen? You can switch back in OneClient › Screens.",
            Modifier.weight(1f),
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(
            "Open",
            PolyPlusOneConfigIntegration::openScreensSettings,
            style = ControlStyle.Ghost,
            size = ControlSize.Compact,
        )
        IconButton(
            asset = "assets/polyplus/mainmenu/x-close.svg",
            contentDescription = "Got it",
            onClick = VanillaScreenHint::dismiss,
            size = ControlSize.Compact,
            tooltipPlacement = TooltipPlacement.BelowEnd,
        )
    }
}

/**
 * Fills the available space in a [BoxWithConstraints] and passes its last
 * measured width and height to [content].
 */
@Composable
private fun RootSize(content: @Composable BoxScope.(dialogWidth: Float, height: Float) -> Unit) {
    // Remembered so the last measured size survives recomposition; starts at IntSize.Zero.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Size comes from onSizeChanged in pixels, not dp, and is 0 × 0 on the first pass until the
    // first size report recomposes content.
    BoxWithConstraints(Modifier.fillMaxSize().onSizeChanged { size = it }) { content(size.width.toFloat(), size.height.toFloat()) }
}

/* Viewport used for pages. */
@Composable
internal fun PageViewport(content: @Composable BoxScope.() -> Unit) = RootSize { widthPx, heightPx ->
    Box(modifier = Modifier.fillMaxSize(), content = content)
}

/* Viewport used for modals. */
@Composable
private fun ModalViewport(content: @Composable BoxScope.() -> Unit) = RootSize { widthPx, heightPx ->
    Box(modifier = Modifier.fillMaxSize(), content = content)
}

/* Animates from 0 to 1 once, right after the first composition. */
@Composable
private fun rememberReveal(): Float {
    var shown by remember { mutableStateOf(false) }
    // The effect runs after the first frame, so the page is first drawn at 0 and then animates to
    // 1; setting the flag during composition would skip the fade.
    LaunchedEffect(Unit) { shown = true }
    val reveal by Motion.animateFloatAsState(
        if (shown) 1f else 0f,
        tween(durationMillis = 220, easing = FastOutSlowInEasing),
    )
    return reveal
}

/* Fades the page in; draws it bare, or inside the lobby chrome and shell panel when [chrome] is set. */
@Composable
private fun BoxScope.PageContent(title: String, onBack: () -> Unit, chrome: Boolean, lift: Boolean, content: @Composable () -> Unit) {
    val reveal = rememberReveal()
    val motion = Modifier.graphicsLayer {
        alpha = reveal
        // Offset falls with the reveal: at 0 the page sits 10px lower, at 0.5 it sits 5px lower,
        // and at 1 it is in place.
        translationY = if (lift) (1f - reveal) * 10f else 0f
    }
    if (!chrome) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .then(motion),
            contentAlignment = Alignment.TopStart,
            content = { content() },
        )
        // Returning here keeps the bare page from also drawing the chrome and shell.
        return
    }
    LobbyDarkChrome {
        // The backdrop only fades; it never takes the lift, so it stays still while the panel
        // slides.
        Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = reveal })
    }
    // Padding comes before widthIn, so the width cap applies inside the margins and fillMaxSize
    // cannot grow past it.
    val shellModifier = Modifier
        .align(Alignment.TopCenter)
        .padding(
            start = LobbyLayout.margin,
            top = LobbyLayout.top,
            end = LobbyLayout.margin,
            bottom = LobbyLayout.margin,
        )
        .widthIn(max = FrameMaxWidth)
        .fillMaxSize()
        .then(motion)
    ShellPanel(
        title = title,
        onBack = onBack,
        shell = ScreenShell.Lobby,
        modifier = shellModifier,
    ) { content() }
}

/**
 * Shows [content] either bare, filling the parent, or (with [chrome]) inside a centred shell panel
 * over a scrim that calls [onBack] when clicked.
 */
@Composable
private fun BoxScope.ModalContent(
    title: String,
    onBack: () -> Unit,
    shell: ScreenShell,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    val reveal = rememberReveal()
    if (!chrome) {
        // At reveal 0 the bare content is scaled to 96% and drawn at 40% opacity; at reveal 1 it
        // is untouched.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { scaleX = 1f - (1f - reveal) * .04f; scaleY = 1f - (1f - reveal) * .04f; alpha = 1f - (1f - reveal) * .6f },
        ) { content() }
        // Returning here means bare mode never draws the scrim, so no click outside calls onBack.
        return
    }

    // Kept across recompositions; with no indication, scrim clicks draw no ripple.
    val scrimInteraction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .matchParentSize()
            .background(socialWindowScrim)
            .notFocusable()
            .clickable(interactionSource = scrimInteraction, indication = null, onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        ShellPanel(
            title = title,
            onBack = onBack,
            shell = shell,
            modifier = Modifier
                .shellModalSize()
                .graphicsLayer {
                    // At reveal 0 the panel sits 36 px lower, is scaled to 97.5% and drawn at half
                    // opacity; at reveal 1 it is untouched.
                    translationY = (1f - reveal) * 36f
                    scaleX = 1f - (1f - reveal) * .025f
                    scaleY = 1f - (1f - reveal) * .025f
                    alpha = 1f - (1f - reveal) * .5f
                }
                .notFocusable()
                // Swallows clicks so they don't reach the scrim behind the panel.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            close = true,
            content = { content() },
        )
    }
}

/** The top nav row: the wordmark on the left, the local player's name and head on the right. */
@Composable
private fun NavRow(modifier: Modifier) {
    // Unweighted children in a Row are measured before weighted ones, so the name and head get
    // their width first and the wordmark gets what is left.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(LobbyLayout.navbarHeight)
            .padding(horizontal = LobbyLayout.margin),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left: the wordmark, taking up the remaining width.
        Box(modifier = Modifier.weight(1f)) { Wordmark() }

        // Right: who you are.
        Text(
            ClientPlatform.localPlayerName(),
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The same NavHead value is given to the head and to its shape, keeping the two in step.
        PlayerHead(ClientPlatform.localPlayerUuid(), NavHead, shape = headShape(NavHead))
    }
}

/** Draws the nav row inside the lobby's dark chrome. */
@Composable
private fun BoxScope.Shade() {
    LobbyDarkChrome {
        NavRow(Modifier.align(Alignment.TopCenter))
    }
}

/** A lobby page: the scrim, the optional chrome, then the page content. */
@Composable
private fun BoxScope.LobbyFrame(title: String, onBack: () -> Unit, chrome: Boolean, lift: Boolean, content: @Composable () -> Unit) {
    // Box children draw in call order, so the scrim goes first and sits beneath the chrome and the
    // page content.
    PageScrim()
    if (chrome) Shade()
    // Content is called last so it draws above the scrim and the chrome; chrome and lift are
    // passed on as well.
    PageContent(title, onBack, chrome, lift, content)
}

private fun rootSizeGet(measured: androidx.compose.runtime.MutableState<IntSize>) = measured.value

private fun rootSizeSet(measured: androidx.compose.runtime.MutableState<IntSize>, size: IntSize) {
    measured.value = size
}

private fun revealShownGet(shown: androidx.compose.runtime.MutableState<Boolean>) = shown.value

private fun revealShownSet(shown: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    shown.value = value
}

private fun revealProgress(reveal: androidx.compose.runtime.State<Float>) = reveal.value

@Composable
private fun BoxScope.MenuFrame(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    // Remembered so each recomposition reuses one MenuGlass instead of creating a new one.
    val glass = remember { MenuGlass() }
    // The panorama draws its own backdrop; otherwise paint the glass backdrop here.
    if (!MenuPanorama.backdropDrawn()) {
        MenuBackdrop(Modifier.fillMaxSize(), glass)
    }
    // Descendants read the same glass instance that the backdrop above was given.
    CompositionLocalProvider(LocalGlassRegistry provides glass) {
        menuFrameContent(title, onBack, chrome, content)
    }
}

@Composable
private fun BoxScope.InGameFrame(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) = LobbyDarkChrome { inGameFrameContent(title, onBack, chrome, content) }

// Picks the viewport and frame for the host's current shell.
@Composable
private fun ShellBody(
    host: ScreenHost,
    title: String,
    chrome: Boolean,
    lift: Boolean,
    content: @Composable () -> Unit,
) {
    when (host.shell) {
        ScreenShell.Lobby -> PageViewport {
            // Remembering the bound reference keyed on host keeps the same onBack instance across
            // recompositions, so the frame isn't handed a new lambda each time. It is rebuilt only
            // when host changes. Only the lobby shell gets a page viewport and the lift flag.
            LobbyFrame(title, remember(host) { host::back }, chrome, lift, content)
        }
        ScreenShell.Menu -> ModalViewport {
            MenuFrame(title, remember(host) { host::back }, chrome, content)
        }
        ScreenShell.InGame -> ModalViewport {
            InGameFrame(title, remember(host) { host::back }, chrome, content)
        }
    }
}

@Composable
private fun ColumnScope.ShellPanelColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
    ) {
        content()
    }
}

@Composable
private fun BoxWithConstraintsScope.RootSizeContent(
    measured: MutableState<IntSize>,
    content: @Composable BoxScope.(Float, Float) -> Unit,
) {
    val density = LocalDensity.current

    // Until a size has been measured, fall back to the constraints converted to pixels.
    val measurement = measured.value
    // A zero dimension counts as unmeasured, so each axis falls back on its own; a 0x600
    // measurement uses the constraint width with the measured height.
    val measuredWidth = measurement.width.takeIf { it > 0 }?.toFloat()
    val measuredHeight = measurement.height.takeIf { it > 0 }?.toFloat()

    // maxWidth is in dp, so multiplying by density gives pixels, e.g. 400dp at density 2.0 is
    // 800px.
    val widthPx = measuredWidth ?: (maxWidth.value * density.density)
    val heightPx = measuredHeight ?: (maxHeight.value * density.density)

    // If usableSize rejects the size, content is not composed this pass.
    if (usableSize(widthPx, heightPx)) content(widthPx, heightPx)
}

/**
 * Stores the size reported by the root's size-change callback.
 */
private fun rootSizeMeasured(measured: MutableState<IntSize>, size: IntSize) {
    measured.value = size
}

@Composable
private fun PageViewportBox(content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
    ) {
        content()
    }
}

/**
 * The page viewport. Its density follows the root size against a 1600x900 reference layout, and the
 * root size is provided to the [content].
 */
@Composable
private fun PageViewport_9(content: @Composable BoxScope.() -> Unit) {
    RootSize { widthPx, heightPx ->
        val outer = LocalDensity.current
        // Fit the 1600x900 layout inside the root on both axes: 1920x1080 gives min(1.2, 1.2) =
        // 1.2, while 3200x900 gives min(2.0, 1.0) = 1.0, so the tighter axis decides.
        val scale = MenuScale.scale(min(widthPx / 1600f, heightPx / 900f))
        val fontScale = outer.fontScale
        // A new Density is built only when the scale or the outer font scale changes.
        val density = remember(scale, fontScale) {
            Density(usableScale(scale), usableScale(outer.fontScale))
        }
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalRootSize provides Size(widthPx, heightPx),
        ) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

/**
 * The modal viewport. It uses a fixed 1.3 density scale and provides the root size to the [content].
 */
@Composable
private fun ModalViewport_9(content: @Composable BoxScope.() -> Unit) {
    // Unlike the page viewport, this density does not depend on the root size.
    RootSize { widthPx, heightPx ->
        CompositionLocalProvider(
            LocalDensity provides scaledDensity(1.3f),
            LocalRootSize provides Size(widthPx, heightPx),
        ) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

/**
 * A full-screen page. The [content] fades in; with [lift] it also slides up while it appears. With
 * [chrome] the page gets the [NavRow] and the shell panel.
 */
@Composable
private fun BoxScope.PageContent_9(title: String, onBack: () -> Unit, chrome: Boolean, lift: Boolean, content: @Composable () -> Unit) {
    val revealAnim = remember { Animatable(0f) }
    // Keyed on Unit, so the reveal runs once when the page enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { revealAnim.animateTo(1f) }
    val reveal = revealAnim.value
    if (!chrome) {
        // Keyed on reveal and lift so each animation frame gets a block holding the current
        // values; otherwise the layer would keep the first frame's alpha.
        val pageLayer = remember<GraphicsLayerScope.() -> Unit>(reveal, lift) {
            {
                alpha = reveal
                // Slide up by 12dp while fading in.
                if (lift) translationY = (1f - reveal) * 12f * density
            }
        }
        Box(Modifier.fillMaxSize().graphicsLayer(pageLayer)) { content() }
        return
    }
    ShellPanel(title, onBack, ScreenShell.Lobby) {
            val revealLayer = remember<GraphicsLayerScope.() -> Unit>(reveal) { { alpha = reveal } }
            NavRow(Modifier.graphicsLayer(revealLayer))
        content()
    }
}

/**
 * A modal page. The [content] fades in and grows from 96% to its full size.
 */
@Composable
private fun BoxScope.ModalContent_9(title: String, onBack: () -> Unit, shell: ScreenShell, chrome: Boolean, content: @Composable () -> Unit) {
    val revealAnim = remember { Animatable(0f) }
    LaunchedEffect(Unit) { revealAnim.animateTo(1f) }
    val reveal = revealAnim.value
    if (!chrome) {
        val fadeLayer = remember<GraphicsLayerScope.() -> Unit>(reveal) { { alpha = reveal } }
        Box(Modifier.fillMaxSize().graphicsLayer(fadeLayer)) { content() }
        return
    }
    ShellPanel(title, onBack, shell) {
        NavRow(Modifier)
        val scaleLayer = remember<GraphicsLayerScope.() -> Unit>(reveal) {
            {
                alpha = reveal
                // Shrink by at most 4%: reveal 0 gives 0.96, 0.5 gives 0.98, and 1 gives full
                // size.
                val grow = 1f - 0.04f * (1f - reveal)
                scaleX = grow
                scaleY = grow
            }
        }
        Box(Modifier.graphicsLayer(scaleLayer)) { content() }
    }
}

/** The panel body of [ModalContent]: only the caller's content. */
@Composable
private fun ColumnScope.modalContentPanel(content: @Composable () -> Unit) {
    content()
}

/** Recomposes [ModalContent] with the same arguments. */
@Composable
private fun BoxScope.modalContentRecompose(
    title: String,
    onBack: () -> Unit,
    shell: ScreenShell,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    ModalContent(title, onBack, shell, chrome, content)
}

/** Recomposes [NavRow] with the same modifier. */
@Composable
private fun navRowRecompose(modifier: Modifier) {
    NavRow(modifier)
}

// Two gradient bands built from the theme's page background: the top one fades from
// .92 through .74 to clear, the bottom one fades from clear up to .6.
@Composable
private fun BoxScope.shadeContent() {
    // Each stop below sets its own alpha through copy, so the theme's own alpha never reaches the
    // gradients.
    val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)
    // Stops run over 150dp, so the 0.74 stop sits at 0.42 × 150 ≈ 63dp from the top.
    Box(
        Modifier.fillMaxWidth().height(150.dp).background(
            Brush.verticalGradient(
                0f to ink.copy(alpha = 0.92f),
                0.42f to ink.copy(alpha = 0.74f),
                1f to ink.copy(alpha = 0.0f),
            ),
        ),
    )
    // Drawn after the top band, so where a parent shorter than 350dp makes the bands overlap, this
    // one paints over it.
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(200.dp)
            .background(Brush.verticalGradient(listOf(ink.copy(alpha = 0.0f), ink.copy(alpha = 0.6f)))),
    )
}

/** Recomposes [Shade]. */
@Composable
private fun BoxScope.shadeRecompose() {
    Shade()
}

/** Recomposes [LobbyFrame] with the same arguments. */
@Composable
private fun BoxScope.lobbyFrameRecompose(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    lift: Boolean,
    content: @Composable () -> Unit,
) {
    LobbyFrame(title, onBack, chrome, lift, content)
}

/** [MenuFrame]'s body: the modal content in a full-size box, using the menu shell. */
@Composable
private fun menuFrameContent(title: String, onBack: () -> Unit, chrome: Boolean, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Unlike the in-game body, no dim or shade is drawn here.
        ModalContent(title, onBack, ScreenShell.Menu, chrome, content)
    }
}

/** Recomposes [MenuFrame] with the same arguments. */
@Composable
private fun BoxScope.menuFrameRecompose(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    MenuFrame(title, onBack, chrome, content)
}

/** [InGameFrame]'s body: dim, shade, then the modal content using the in-game shell. */
@Composable
private fun BoxScope.inGameFrameContent(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    // Dim the whole frame with the theme background before laying the shade over it.
    val ink = OneConfigTheme.current.pageBackground.copy(alpha = 1f)
    // Drawn first so the shade and content paint over it; matchParentSize follows the box's size
    // without setting it, unlike fillMaxSize. At the top edge the 0.45 dim under the 0.92 shade
    // gives about 1 − 0.55 × 0.08 ≈ 0.96 coverage.
    Box(Modifier.matchParentSize().background(ink.copy(alpha = 0.45f)))
    Shade()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        ModalContent(title, onBack, ScreenShell.InGame, chrome, content)
    }
}

/** Recomposes [InGameFrame] with the same arguments. */
@Composable
private fun BoxScope.inGameFrameRecompose(
    title: String,
    onBack: () -> Unit,
    chrome: Boolean,
    content: @Composable () -> Unit,
) {
    InGameFrame(title, onBack, chrome, content)
}
