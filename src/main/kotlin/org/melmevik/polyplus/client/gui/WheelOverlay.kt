package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.class_310
import net.minecraft.class_332
import org.lwjgl.system.Platform
import org.lwjgl.system.windows.User32
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.compose.minecraft.hud.HudLayer
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.RadialMenuDefaults
import org.melmevik.design.ui.components.RadialMenuInput
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeOptions
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.ping.PingInput
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlin.math.abs
import androidx.compose.runtime.remember
import org.melmevik.design.ui.components.RadialMenu
import org.melmevik.design.ui.components.RadialMenuItem

/*
 * Runs one radial selection wheel at a time, in one of two modes: a gameplay wheel drawn over the
 * world and steered by look motion or the right stick, or a lobby wheel mounted by the lobby
 * screen and steered by the pointer. Mixins or callers feed raw look, scroll, button and escape
 * input through the consume methods, which return true when the wheel took the input. An open
 * wheel is checked on every render frame and tick end, and it closes when its host goes away or
 * its hold is released. After closing, `shown` or `lobbyShown` keeps the last session drawn until
 * the shared fade deadline passes.
 */

/**
 * The global radial-wheel controller.
 *
 * Two separate lifecycles:
 *
 * - A **gameplay** wheel opens with no screen up and draws through a [HudLayer] over the live world,
 *   capturing the controller's gameplay input while it is held.
 * - A **lobby** wheel opens over a [PolyPlusLobbyScreen] and is mounted by that screen through [LobbyLayer].
 *
 * Either way, [WheelSession.state] is the one radial menu state, steered by mouse, stick or pointer.
 */
object WheelOverlay {
    /** Accumulated scroll that pages the wheel by one. */
    private const val SCROLL_NOTCH = 1.0

    /** Scale from raw look motion to wheel steering, before sensitivity and the layer's density. */
    private const val PULL_GAIN = 1.9

    /** Right-stick deflection below which the stick does not aim. */
    private const val STICK_DEAD = 0.35f

    /** How far a fully deflected right stick aims. */
    private const val STICK_REACH = 10_000f

    /**
     * The single source of truth for an open wheel of either kind. Every consume method and
     * `update` does nothing when it is null.
     */
    private var session: WheelSession? = null

    // The last open gameplay wheel, held through its dismissal fade so the layer keeps drawing while
    // `session` is already null.
    private var shown: WheelSession? by mutableStateOf(null)

    // The lobby screen a wheel is open over, and the lobby wheel held through its fade.
    private var lobbyHost: PolyPlusLobbyScreen? = null

    private var lobbyShown: WheelSession? by mutableStateOf(null)

    /**
     * Set by `finish` and read by both `render` and `expireLobby`, so only one wheel's fade can be
     * pending at a time.
     */
    private var fadeEndsAt = 0L

    // Scroll arrives in arbitrary units; this folds them so each notch moves the page by one. See [consumeScroll].
    private var scrollAccum = 0.0

    /**
     * Guards `ensureStarted`, so the tick handler is registered at most once for the life of the
     * process.
     */
    private var started = false

    /** Gameplay input captured from the controller while a gameplay wheel is open. */
    private var look: AutoCloseable? = null

    /**
     * Steering arrives through the consume methods rather than through the layer, so the layer is
     * set not to take input.
     */
    private val layer = HudLayer("radial_wheel", OneConfigComposeOptions, { Content() }).apply { acceptsInput = false }

    val isOpen: Boolean get() = session != null

    /** A wheel open over the lobby screen. */
    val isOpenOverLobby: Boolean get() = session != null && lobbyHost != null

    /**
     * Open a gameplay wheel, or turn one down: returns false from a menu, with no player, or when a wheel
     * is already up.
     */
    fun open(next: WheelSession): Boolean {
        // Refuses while a screen is up or `field_1724` is null, because `update` would cancel such
        // a wheel on the next frame anyway.
        if (session != null || ClientPlatform.currentScreen() != null || class_310.method_1551().field_1724 == null) return false
        ensureStarted()
        scrollAccum = 0.0
        next.input = RadialMenuInput.Steered
        lobbyHost = null
        session = next
        shown = next
        // Clears a flag left over from a previous wheel, which would otherwise snap the new
        // wheel's aim to the centre on the first frame.
        stickUsed = false

        // Released in `finish`. Holding it only while `session` is set keeps gameplay input from
        // staying captured after close.
        look = Controllers.captureGameplay()

        return true
    }

    /**
     * Open a wheel over the current [PolyPlusLobbyScreen], or return false when there is none, it is not
     * ready for one, or a wheel is already up.
     */
    fun openOverLobby(next: WheelSession): Boolean {
        if (session != null) return false
        val host = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen ?: return false
        if (!host.emoteWheelReady()) return false
        ensureStarted()
        scrollAccum = 0.0
        // Neither `shown` nor gameplay capture is set here. The lobby screen draws this wheel
        // through `LobbyLayer`, and a non-null `lobbyHost` marks the mode.
        next.input = RadialMenuInput.Pointer
        lobbyHost = host
        session = next
        lobbyShown = next
        stickUsed = false
        return true
    }

    /** Close without a pick. */
    fun cancel() = finish(false)

    /**
     * Finish [target] only if it is still the open session, so a stale settle cannot close a newer wheel.
     */
    internal fun settle(target: WheelSession, pick: Boolean) {
        // Compares by identity, so an equal but different session cannot close the current one.
        if (session !== target) return
        finish(pick)
    }

    /**
     * Forward a page step to the open wheel's scroll handler; what the sign means is up to the handler.
     */
    fun page(step: Int) {
        val current = session ?: return
        current.onScroll?.invoke(step)
    }

    /**
     * Steer the open gameplay wheel from raw look motion. Returns whether the motion was consumed. With no
     * wheel open, the motion goes to [PingInput.consumePendingLook].
     */
    @JvmStatic
    fun consumeLook(dx: Double, dy: Double): Boolean {
        val current = session ?: return PingInput.consumePendingLook(dx, dy)
        // A lobby wheel is steered by the cursor instead.
        if (lobbyHost != null) return false
        // Scale by the player's mouse sensitivity and divide out the layer's density.
        val scale = PULL_GAIN * sensitivityGain() / layer.density.coerceAtLeast(0.01f)
        // Example: at mid sensitivity the gain is 1.0, so with a density of 2 the scale is 1.9 / 2
        // = 0.95, and dx = 10 steers by 9.5.
        current.state.steer((dx * scale).toFloat(), (dy * scale).toFloat())
        return true
    }

    /**
     * The mouse-speed multiplier for the current sensitivity setting, or 1.0 if it cannot be read.
     */
    private fun sensitivityGain(): Double = try {
        val options = class_310.method_1551().field_1690
        val sensitivity = options.method_42495().method_41753()
        // The value is cubed, then scaled by 8. Sensitivity 0.5 gives 0.5³ × 8 = 1.0, and 1.0
        // gives 0.8³ × 8 = 4.096.
        val multiplier = sensitivity * 0.6 + 0.2
        multiplier * multiplier * multiplier * 8.0
    } catch (_: Throwable) {
        // Any failure to read the option leaves steering scaled only by PULL_GAIN and density.
        1.0
    }

    /** Cancel the open wheel; returns whether one was open. */
    @JvmStatic
    fun consumeEscape(): Boolean {
        if (session == null) return false
        cancel()
        return true
    }

    /**
     * Commit the open wheel on a physical left press, or cancel it on a physical right press.
     *
     * `button` 0 and 1 are mapped back to the physical buttons when Windows has them swapped.
     */
    @JvmStatic
    fun consumeButton(button: Int, pressed: Boolean): Boolean {
        // Releases and any other button return false, so they pass on to the game. A press of
        // either button is consumed whether it commits or cancels.
        if (session == null) return false
        if (button != 0 && button != 1) return false
        if (!pressed) return false
        finish(isPhysicalLeft(button))
        return true
    }

    private fun isPhysicalLeft(button: Int): Boolean {
        val left = button == 0
        val swapped = try {
            // Queried only on Windows. On other platforms, or if the call throws, the buttons
            // count as unswapped.
            Platform.get() == Platform.WINDOWS && User32.GetSystemMetrics(SM_SWAPBUTTON) != 0
        } catch (_: Throwable) { false }
        // Example: with the buttons swapped, button 0 gives false (cancel) and button 1 gives true
        // (commit).
        return left != swapped
    }

    /**
     * Turn scroll into page steps, one per [SCROLL_NOTCH] accumulated. Returns true while a wheel is up so
     * the scroll does not reach the hotbar.
     */
    @JvmStatic
    fun consumeScroll(amount: Double): Boolean {
        val current = session ?: return false
        // A wheel with nothing to page still swallows the scroll.
        val scroll = current.onScroll ?: return true
        scrollAccum += amount
        // Positive scroll pages by -1. Example: an accumulator of 0.4 plus 1.8 is 2.2, which fires
        // -1 twice and keeps 0.2 for the next call.
        while (abs(scrollAccum) >= SCROLL_NOTCH) {
            val up = scrollAccum > 0
            scroll(if (up) -1 else 1)
            scrollAccum -= if (up) SCROLL_NOTCH else -SCROLL_NOTCH
        }
        return true
    }

    @JvmStatic
    fun render(graphics: class_332?) {
        // Running `update` per frame as well as per tick lets a released hold or an opened menu
        // close the wheel without waiting for the tick.
        update()
        // The gameplay wheel stays drawn after `finish` until the fade deadline passes.
        if (session == null && shown != null && System.currentTimeMillis() >= fadeEndsAt) shown = null
        if (shown == null) return
        // With no graphics, the session checks and fade expiry still run but nothing is drawn.
        graphics?.let { layer.draw(it) }
    }

    // Whether the stick aimed the wheel, so releasing it re-centres the aim once.
    private var stickUsed = false

    /**
     * Closes the wheel when its host is gone, steers it from the stick, and commits the aimed
     * slice once `held()` turns false.
     */
    private fun update() {
        val current = session ?: return
        // A lobby wheel ends when its screen or the lobby scene goes; a gameplay one when a menu opens
        // or the player leaves their world.
        val host = lobbyHost
        // A lobby wheel is tied to the exact screen it opened over, so replacing that screen with
        // another lobby screen also cancels it.
        val gone = if (host != null) {
            ClientPlatform.currentScreen() !== host || !LobbyScene.showing()
        } else {
            class_310.method_1551().field_1724 == null || ClientPlatform.currentScreen() != null
        }
        if (gone) {
            cancel()
            return
        }
        // Clearing the flag while no controller is active stops a later reactivation from
        // re-centring the aim.
        if (Controllers.isActive()) steerWithStick(current) else stickUsed = false
        // Releasing the hold commits the aimed slice.
        if (!current.held()) finish(true)
    }

    /**
     * Clears a lobby wheel once its dismissal fade is over; [render] only clears the gameplay one.
     */
    private fun expireLobby() {
        if (session != null || lobbyShown == null) return
        if (System.currentTimeMillis() >= fadeEndsAt) lobbyShown = null
    }

    /** Drive the wheel's aim from the right stick while a controller is active. */
    private fun steerWithStick(current: WheelSession) {
        val stick = Controllers.rightStick
        // Past the dead zone the stick aims; once it is released the aim goes back to the centre.
        if (stick.getDistance() >= STICK_DEAD) {
            stickUsed = true
            // Stick components are multiplied by STICK_REACH, so a full deflection of 1 aims
            // 10,000 units from the centre.
            current.state.aimAt(stick.x * STICK_REACH, stick.y * STICK_REACH)
        } else if (stickUsed) {
            stickUsed = false
            current.state.aimAt(0f, 0f)
        }
    }

    private fun finish(pick: Boolean) {
        val current = session ?: return
        // `session` is cleared before `dismiss` or `onPick` runs, so `settle` on the same session
        // is a no-op and `open` can start a new wheel from inside `onPick`.
        session = null
        lobbyHost = null
        look?.close()
        look = null

        // The fade deadline covers both layers: [render] clears the gameplay one and [expireLobby] the lobby one.
        fadeEndsAt = System.currentTimeMillis() + if (Motion.reduced) 0L else RadialMenuDefaults.fadeMillis
        if (!pick) {
            current.state.dismiss()
            return
        }
        val chosen = current.state.select()
        // A negative index from `select` means no slice was chosen, and then `onPick` is not
        // called.
        if (chosen >= 0) current.onPick(chosen)
    }

    private fun ensureStarted() {
        if (started) return
        // Registered lazily on the first open, so the tick handler costs nothing until a wheel is
        // used.
        started = true
        // Each tick end keeps the open wheel in step with the game and clears a finished lobby wheel.
        eventHandler { _: TickEvent.End ->
            update()
            expireLobby()
        }.register()
    }

    /** Mount the gameplay wheel's content; [layer] composes this. */
    @Composable
    private fun Content() {
        val current = shown ?: return
        // Keying on the session gives each new wheel fresh composition state instead of reusing
        // the previous wheel's.
        key(current) { current.content(current) }
    }

    /** Mount the lobby wheel, for the lobby screen's composition. Draws nothing when no lobby wheel is shown. */
    @Composable
    fun LobbyLayer() {
        // Reads `lobbyShown`, which stays set through the fade until `expireLobby` clears it at a
        // tick end.
        val current = lobbyShown ?: return
        key(current) { current.content(current) }
    }
}

// Windows system metric that reports whether the mouse buttons are swapped.
private const val SM_SWAPBUTTON = 23

/*
 * draws the HUD radial wheel for one WheelSession: the session supplies the menu state, input mode
 * and scroll handler, and a select or dismiss goes back to WheelOverlay.settle with true or false.
 * the look comes from the two alpha constants plus the shared glass and pixel-ratio settings.
 */

// translucency of the wheel surface and of its hub
private const val WHEEL_SURFACE_ALPHA = 0.78f

private const val WHEEL_HUB_ALPHA = 0.88f

/**
 * the shared radial menu for HUD picks. with pointer input a selection settles the session as a pick and a
 * dismiss settles it without one; scrolling is only forwarded with pointer input.
 */
@Composable
internal fun HudRadialMenu(
    items: List<RadialMenuItem>,
    session: WheelSession,
    title: String,
    subtitle: String?,
    below: (@Composable () -> Unit)? = null,
) {
    // with steered input every callback below is null, so RadialMenu itself never settles or
    // scrolls the session.
    val pointer = session.input == RadialMenuInput.Pointer
    // remember keyed on session reuses one lambda per session across recompositions.
    RadialMenu(
        items = items,
        state = session.state,
        onSelect = if (pointer) remember(session) { { WheelOverlay.settle(session, true) } } else null,
        onDismiss = if (pointer) remember(session) { { WheelOverlay.settle(session, false) } } else null,
        centerLabel = title,
        centerSublabel = subtitle,
        input = session.input,
        glass = liquidGlassTheme && hudBackdropGlass,
        fillAlpha = WHEEL_SURFACE_ALPHA,
        hubAlpha = WHEEL_HUB_ALPHA,
        palette = RadialMenuDefaults.silent,
        capturePixelRatio = hudPixelRatio,
        onScroll = if (pointer) session.onScroll else null,
        below = below,
    )
}
