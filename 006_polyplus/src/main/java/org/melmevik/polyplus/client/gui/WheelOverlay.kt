package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.jvm.JvmStatic
import kotlin.math.abs

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor

import org.lwjgl.system.Platform
import org.lwjgl.system.windows.User32
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuDefaults
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuInput
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuItem
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenu
import org.melmevik.oneconfig.api.ui.v1.platform.ComposeHudLayer
import org.melmevik.polyplus.client.ping.PingInput
import org.melmevik.polyplus.client.utils.ClientPlatform

object WheelOverlay {
    /** Carried scroll amount that makes one step of [WheelSession.onScroll]. */
    private const val SCROLL_NOTCH = 1.0

    /** Steering travel per look-delta unit, before the sensitivity and density scaling in [consumeLook]. */
    private const val PULL_GAIN = 1.9

    /**
     * Vanilla's mouse-sensitivity curve (`(v·0.6+0.2)³·8`), read fresh on every look event;
     * 1.0 when the option can't be read.
     */
    private fun sensitivityGain(): Double = runCatching {
        val sensitivity = Minecraft.getInstance().options.sensitivity().get().toDouble()
        // For example, 0.5 gives 0.5³·8 = 1.0, 0 gives 0.064 and 1 gives 4.096.
        val behavior = sensitivity * 0.6 + 0.2
        behavior * behavior * behavior * 8.0
    }.getOrDefault(1.0)

    private var session: WheelSession? = null

    /**
     * What the renderer draws. A close clears only [session], so the closing wheel stays drawn
     * until the fade ends.
     */
    private var shown: WheelSession? by mutableStateOf(null)

    /** Epoch ms when the fade after a close ends. */
    private var fadeEndsAt = 0L

    /** Sub-notch scroll carry, so fast scrolls and trackpads still step one string per notch. */
    private var scrollAccum = 0.0
    private var started = false

    /**
     * The Compose HUD layer drawing [Content]. It takes no input itself; the wheel is fed through
     * [consumeLook], [consumeButton], [consumeScroll] and [consumeEscape].
     */
    private val layer = ComposeHudLayer("radial_wheel") { Content() }.apply {
        acceptsInput = false
    }

    val isOpen: Boolean get() = session != null

    /** Opens [next]. Returns false while a wheel is already open, inside a screen, or with no player. */
    fun open(next: WheelSession): Boolean {
        if (session != null || ClientPlatform.currentScreen() != null) return false
        if (Minecraft.getInstance().player == null) return false
        ensureStarted()
        // Drops carry left over from an earlier wheel, so it can't step the new one.
        scrollAccum = 0.0
        session = next
        // Replaces a wheel that is still fading out, so the new one is drawn at once.
        shown = next
        return true
    }

    /** Closes the wheel without picking. */
    fun cancel() = finish(pick = false)

    /**
     * Steers the open wheel with a look delta and returns true. With no wheel open the delta goes
     * to [PingInput.consumePendingLook], whose result is returned.
     */
    @JvmStatic
    fun consumeLook(dx: Double, dy: Double): Boolean {
        // No wheel open: hand the delta to a pending ping input, if any.
        val current = session ?: return PingInput.consumePendingLook(dx, dy)
        // Scaled by vanilla sensitivity, and divided by the layer density so travel stays the
        // same at any HUD scale.
        val scale = (PULL_GAIN * sensitivityGain()) / layer.density.coerceAtLeast(0.01f)
        // With the gain at 1.0 and a layer density of 2, each look-delta unit steers 0.95.
        current.state.steer((dx * scale).toFloat(), (dy * scale).toFloat())
        return true
    }

    /**
     * Buttons 1 and 3 close the open wheel on press: the physical left button picks the selected
     * item, the other cancels. False when no session is open, for other buttons and for releases.
     */
    @JvmStatic
    fun consumeButton(button: Int, pressed: Boolean): Boolean {
        if (session == null) return false
        if (button != 1 && button != 3) return false
        // Releases fall through unconsumed, so the game still receives them.
        if (!pressed) return false
        finish(isPhysicalLeft(button))
        return true
    }

    /** True when [button] is the physical left button, taking Windows' swapped-buttons setting into account. */
    private fun isPhysicalLeft(button: Int): Boolean {
        val logicalLeft = button == 1
        val swapped = runCatching {
            // 23 = SM_SWAPBUTTON
            Platform.get() == Platform.WINDOWS && User32.GetSystemMetrics(23) != 0
        }.getOrDefault(false)
        // Acts as an XOR, so with swapped buttons, button 3 counts as the physical left button and
        // button 1 does not.
        return logicalLeft != swapped
    }

    /**
     * Feeds carried scroll to [WheelSession.onScroll], one step per [SCROLL_NOTCH] (scrolling up
     * steps -1, down +1). True whenever a session is open.
     */
    @JvmStatic
    fun consumeScroll(amount: Double): Boolean {
        val current = session ?: return false
        // No scroll listener: still consume the scroll so it doesn't reach the game.
        val onScroll = current.onScroll ?: return true
        scrollAccum += amount
        while (abs(scrollAccum) >= SCROLL_NOTCH) {
            val up = scrollAccum > 0
            onScroll(if (up) -1 else 1)
            // Keeps the remainder for the next call; for example, 2.5 scrolled up steps -1 twice
            // and carries 0.5.
            scrollAccum -= if (up) SCROLL_NOTCH else -SCROLL_NOTCH
        }
        return true
    }

    /** Escape cancels the open wheel. False when no session is open. */
    @JvmStatic
    fun consumeEscape(): Boolean {
        if (session == null) return false
        cancel()
        return true
    }

    @JvmStatic
    fun render(graphics: GuiGraphicsExtractor?) {
        // Advance the session first, then drop [shown] once the fade after a close has ended.
        update()
        // A wheel that is still open is never cleared here; only a closed one whose fade has ended
        // is.
        if (session == null && shown != null && System.currentTimeMillis() >= fadeEndsAt) shown = null
        if (shown == null) return
        if (graphics != null) layer.draw(graphics)
    }

    internal fun update() {
        val current = session ?: return
        // Leaving the world or opening a screen cancels the wheel instead of picking.
        if (Minecraft.getInstance().player == null || ClientPlatform.currentScreen() != null) {
            cancel()
            return
        }
        // Picks once the opening input is no longer held.
        if (!current.held()) finish(pick = true)
    }

    /**
     * Closes the session, picking the selected item or dismissing the wheel. [shown] keeps the
     * wheel drawn for the fade, which is skipped under reduced motion.
     */
    private fun finish(pick: Boolean) {
        val current = session ?: return
        // Cleared before the pick or dismiss runs, so onPick can open a new wheel, and a second
        // finish call returns early.
        session = null
        // Sets a 120 ms fade, or none under reduced motion; render clears shown once this time has
        // passed.
        fadeEndsAt = System.currentTimeMillis() + if (Motion.reduced) 0 else 120
        if (!pick) {
            current.state.dismiss()
            return
        }
        val chosen = current.state.select()
        // A negative index means nothing was selected, so onPick is not called.
        if (chosen >= 0) current.onPick(chosen)
    }

    private fun ensureStarted() {
        if (started) return
        // Set before registering, so the tick handler is registered only once.
        started = true
        // Registered once, on the first open.
        eventHandler { _: TickEvent.End -> update() }.register()
    }

    /** Draws the shown session's content, keyed by the session. */
    @Composable
    internal fun Content() {
        val current = shown ?: return
        // A new session gets fresh composition state instead of reusing values remembered for the
        // previous one.
        key(current) {
            current.content(current)
        }
    }
}

/** Alpha of the wheel's surface. */
private const val WHEEL_SURFACE_ALPHA = 0.78f

/** Alpha of the wheel's hub. */
private const val WHEEL_HUB_ALPHA = 0.88f

/**
 * The shared [RadialMenu] set up for the wheel: steered input, silent sound from
 * [RadialMenuDefaults], HUD backdrop glass and HUD pixel ratio.
 *
 * [below] is an optional slot rendered under the wheel.
 */
@Composable
internal fun HudRadialMenu(
    items: List<RadialMenuItem>,
    session: WheelSession,
    title: String,
    subtitle: String?,
    below: (@Composable () -> Unit)? = null,
) = RadialMenu(
    items = items,
    state = session.state,
    title = title,
    subtitle = subtitle,
    input = RadialMenuInput.Steered,
    liquidGlass = liquidGlassTheme && hudBackdropGlass,
    alpha = WHEEL_SURFACE_ALPHA,
    hubAlpha = WHEEL_HUB_ALPHA,
    sound = RadialMenuDefaults.silent,
    pixelRatio = hudPixelRatio,
    below = below,
)
