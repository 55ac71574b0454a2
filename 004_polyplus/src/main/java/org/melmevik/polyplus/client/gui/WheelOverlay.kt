/*
 * Runs one steered radial wheel on a HUD layer, fed by mouse and key input passed in through the
 * static consume methods. open sets a WheelSession as both the live session and the shown one.
 * finish clears the live session, then either dismisses the menu or reports the hovered index, and
 * starts a short fade. A tick handler registered on the first open and render both call update,
 * which picks when the key is released and cancels when f_28396371 is null or a screen is open.
 * Drawing follows shown until the fade time passes.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.minecraft.client.Minecraft

import org.melmevik.compose.minecraft.hud.HudLayer
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenu
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuDefaults
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuInput
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuItem
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeOptions
import org.melmevik.polyplus.client.ping.PingInput
import org.melmevik.polyplus.client.utils.ClientPlatform

private const val WHEEL_SURFACE_ALPHA = 0.78f
private const val WHEEL_HUB_ALPHA = 0.88f

/** Steered radial menu drawn on the HUD layer for [session]. */
@Composable
fun HudRadialMenu(
    items: List<RadialMenuItem>,
    session: WheelSession,
    title: String,
    subtitle: String?,
    below: (@Composable () -> Unit)? = null,
) {
    // Glass is used only when both liquidGlassTheme and hudBackdropGlass are true, and the menu
    // makes no sounds.
    RadialMenu(
        items = items,
        state = session.state,
        title = title,
        subtitle = subtitle,
        input = RadialMenuInput.Steered,
        glass = liquidGlassTheme && hudBackdropGlass,
        surfaceAlpha = WHEEL_SURFACE_ALPHA,
        hubAlpha = WHEEL_HUB_ALPHA,
        sounds = RadialMenuDefaults.silent,
        pixelRatio = hudPixelRatio,
        below = below,
    )
}

/** Radial-wheel overlay: one reusable [HudLayer]/RadialMenu machine for every steered picker. */
object WheelOverlay {
    /** Mouse-wheel units that advance one wheel step. */
    private const val SCROLL_NOTCH = 1.0

    /** Gain applied to steer input. */
    private const val PULL_GAIN = 1.9

    /**
     * Holds the session that is receiving input; shown can outlive it while the fade plays.
     */
    private var session: WheelSession? = null

    /** Last session while the exit fade plays; cleared once the wheel has faded out. */
    private var shown: WheelSession? by mutableStateOf(null)
    /**
     * Wall-clock milliseconds, set by finish and read by render.
     */
    private var fadeEndsAt: Long = 0

    private var scrollAccum: Double = 0.0
    private var started = false

    /**
     * The layer takes no input itself; the wheel is steered only through the consume methods.
     */
    private val layer: HudLayer = HudLayer("radial_wheel", OneConfigComposeOptions) {
        Content()
    }.apply {
        acceptsInput = false
    }

    val isOpen: Boolean
        get() = session != null

    /** Open [next]. Returns false when it can't (a session is live, in a screen, or no world). */
    fun open(next: WheelSession): Boolean {
        if (session != null || ClientPlatform.currentScreen() != null) return false
        if (Minecraft.m_20213497().f_28396371 == null) return false
        ensureStarted()
        scrollAccum = 0.0
        session = next
        shown = next
        return true
    }

    /** Dismiss without picking. */
    fun cancel() = finish(pick = false)

    @JvmStatic
    fun consumeLook(dx: Double, dy: Double): Boolean {
        // With no wheel open, look input goes to PingInput, and its answer is returned.
        val current = session ?: return PingInput.consumePendingLook(dx, dy)
        // Density is floored at 0.01 so the division cannot blow up; for example, gain 1.0 at
        // density 2 gives 1.9 / 2 = 0.95.
        val gain = PULL_GAIN * sensitivityGain() / layer.density.coerceAtLeast(0.01f)
        current.state.steer((dx * gain).toFloat(), (dy * gain).toFloat())
        return true
    }

    /** Vanilla sensitivity curve factor, so the wheel tracks the slider like the cursor does. */
    private fun sensitivityGain(): Double =
        runCatching {
            val value = Minecraft.m_20213497().f_58088711.f_92231362
            // A slider value of 0.5 gives curve 0.5 and 0.125 × 8 = 1.0, and 1.0 gives 0.512 × 8 =
            // 4.096; any exception falls back to 1.0.
            val curve = value * 0.6 + 0.2
            curve * curve * curve * 8.0
        }.getOrDefault(1.0)

    @JvmStatic
    fun consumeButton(button: Int, pressed: Boolean): Boolean {
        val current = session ?: return false
        if (button != 1 && button != 3) return false
        // Releases are not consumed; only presses of buttons 1 and 3 close the wheel.
        if (!pressed) return false
        // Button 1 picks the hovered item and button 3 closes without picking.
        finish(pick = isPhysicalLeft(button))
        return true
    }

    private fun isPhysicalLeft(button: Int): Boolean = button == 1

    @JvmStatic
    fun consumeScroll(amount: Double): Boolean {
        val current = session ?: return false
        // With no scroll handler, the scroll is still consumed so nothing else acts on it.
        val onScroll = current.onScroll ?: return true
        scrollAccum += amount
        // Fractional scroll carries over: 2.5 fires onScroll(-1) twice and leaves 0.5, and -1.2
        // fires onScroll(1) and leaves -0.2.
        while (kotlin.math.abs(scrollAccum) >= SCROLL_NOTCH) {
            val up = scrollAccum > 0
            onScroll(if (up) -1 else 1)
            scrollAccum -= if (up) SCROLL_NOTCH else -SCROLL_NOTCH
        }
        return true
    }

    @JvmStatic
    fun consumeEscape(): Boolean {
        if (session == null) return false
        cancel()
        return true
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun render(graphics: Any?) {
        update()
        val current = session
        // shown is cleared only after the fade deadline, which finish sets.
        if (current == null && shown != null && System.currentTimeMillis() >= fadeEndsAt) shown = null
        if (shown == null) return
        layer.draw()
    }

    fun update() {
        val current = session ?: return
        val mc = Minecraft.m_20213497()
        if (mc.f_28396371 == null || ClientPlatform.currentScreen() != null) {
            cancel()
            return
        }
        // Releasing the key counts as a pick.
        if (!current.held()) finish(pick = true)
    }

    private fun finish(pick: Boolean) {
        val current = session ?: return
        // The session is cleared first, so isOpen is false and a repeated finish returns at once.
        session = null
        fadeEndsAt = System.currentTimeMillis() + if (Motion.reduced) 0L else 120L
        if (!pick) {
            current.state.dismiss()
            return
        }
        val hovered = current.state.select()
        // A negative index means nothing was hovered, so onPick is not called.
        if (hovered >= 0) current.onPick(hovered)
    }

    private fun ensureStarted() {
        if (started) return
        started = true
        // The guard registers this handler once, so update also runs every tick while no frame is
        // drawn.
        eventHandler { _: TickEvent.End ->
            update()
        }.register()
    }

    @Composable
    fun Content() {
        val current = shown ?: return
        // Keying on the session gives each new session fresh composition state.
        key(current) { current.content(current) }
    }
}
