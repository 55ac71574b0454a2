package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import net.minecraft.class_310
import net.minecraft.class_332
import org.lwjgl.system.Platform
import org.lwjgl.system.windows.User32
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.polyplus.client.ping.PingInput
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Shows a radial wheel over the live game and, while it is open, routes
 * mouse look, mouse buttons, scrolling and escape to it.
 */
object WheelOverlay {

    /** Pull gain at the wheel's reference GUI scale, in logical pixels per raw
     *  delta. */
    private const val PULL_GAIN = 1.9
    private const val SCROLL_NOTCH = 1.0

    /** Fade-out length, in milliseconds. */
    const val FADE_MILLIS = 120

    /** The wheel the player is using right now; null once it has closed. */
    private var session: WheelSession? = null

    /** What the compose slot draws. Lags [session] during the fade so the
     *  menu keeps its last state while it fades out. */
    private var shown by mutableStateOf<WheelSession?>(null)

    /** Wall-clock instant the fade ends. */
    private var fadeEndsAt = 0L

    private var scrollAccum = 0.0
    /**
     * Guards the tick handler so it is registered only once.
     */
    private var started = false

    private val host = HudComposeHost("radial_wheel") { Content() }

    /** Whether any wheel is up. */
    fun isOpen(): Boolean = session != null

    /** Opens [next] against the live game. Returns false when a wheel or a
     *  screen is already up or there is no player. */
    fun open(next: WheelSession): Boolean {
        if (session != null || ClientPlatform.currentScreen() != null) return false
        if (class_310.method_1551().field_1724 == null) return false
        ensureStarted()
        // Leftover partial scroll from an earlier wheel must not carry into this one.
        scrollAccum = 0.0
        session = next
        shown = next
        return true
    }

    /** Closes the wheel without picking anything. */
    fun cancel() = finish(null)

    // -- Input hooks --------------------------------------------------------
    //
    // True means the event was consumed.

    @JvmStatic
    fun consumeLook(dx: Double, dy: Double): Boolean {
        // With no wheel up, the look delta goes to the pending ping look instead.
        val w = session ?: return PingInput.consumePendingLook(dx, dy)
        // Convert the raw look delta into reference-scale pull pixels so the
        // steering gain tracks both mouse sensitivity and the GUI density.
        val gain = PULL_GAIN * sensitivityGain() / host.density.coerceAtLeast(0.01f)
        w.steer(Offset((dx * gain).toFloat(), (dy * gain).toFloat()))
        return true
    }

    /**
     * The cubic sensitivity curve used by vanilla mouse look; 1.0 when the
     * options cannot be read.
     */
    private fun sensitivityGain(): Double = try {
        val s = class_310.method_1551().field_1690.method_42495().method_41753()
        // At sensitivity 0.5, o = 0.5 and the curve gives 0.125 * 8 = 1.0.
        val o = s * 0.6 + 0.2
        o * o * o * 8.0
    } catch (e: Throwable) {
        1.0
    }

    @JvmStatic
    fun consumeButton(button: Int, pressed: Boolean): Boolean {
        val w = session ?: return false
        // Only the mouse buttons steer a wheel.
        if (button != 0 && button != 1) return false
        // Presses act at once; a release closes the wheel through update() once the hold ends.
        if (!pressed) return false // releases come from update()
        if (isPhysicalLeft(button)) finish(w.hovered) else finish(null)
        return true
    }

    /**
     * Whether GLFW `button` acts as the left mouse button, honouring the
     * Windows swapped-buttons setting.
     */
    private fun isPhysicalLeft(button: Int): Boolean {
        val logicalLeft = button == 0
        val swapped = try {
            Platform.get() == Platform.WINDOWS &&
                User32.GetSystemMetrics(23) != 0 // SM_SWAPBUTTON
        } catch (e: Throwable) {
            false
        }
        // Button 0 is left unless the buttons are swapped; if they are swapped, button 1 is.
        return logicalLeft != swapped
    }

    @JvmStatic
    fun consumeScroll(amount: Double): Boolean {
        val w = session ?: return false
        // A wheel without a scroll handler still swallows scrolling.
        val onScroll = w.onScroll ?: return true
        scrollAccum += amount
        // Fractional scroll deltas build up until a full notch, so one event can step several
        // times and a remainder carries over. For example, 2.5 gives two steps of -1 and leaves
        // 0.5.
        while (abs(scrollAccum) >= SCROLL_NOTCH) {
            val up = scrollAccum > 0
            // Positive (upward) scroll maps to -1 and downward scroll to +1.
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

    /** Composes the menu, dropping it once the fade-out has ended. */
    @JvmStatic
    fun render(graphics: class_332?) {
        update()
        // shown outlives session only until the fade ends.
        if (session == null && shown != null && System.currentTimeMillis() >= fadeEndsAt) shown = null
        if (shown == null) return
        host.draw(graphics)
    }

    /**
     * Picks the hovered entry once the wheel's hold is released, and cancels
     * the wheel when the player is gone or a screen has opened.
     */
    internal fun update() {
        val w = session ?: return
        if (class_310.method_1551().field_1724 != null && ClientPlatform.currentScreen() == null) {
            if (!w.held()) finish(w.hovered)
        } else {
            cancel()
        }
    }

    /**
     * Starts closing: clears [session], lets [shown] fade out and reports
     * [pick] when it is a valid index.
     */
    private fun finish(pick: Int?) {
        val w = session ?: return
        // Cleared before onPick runs, so a re-entrant finish returns early and the callback may
        // open another wheel.
        session = null
        w.closing = true
        // Reduced motion gives a zero-length fade, so the next render drops the menu.
        fadeEndsAt = System.currentTimeMillis() + if (Motion.reduced) 0L else FADE_MILLIS.toLong()
        // A negative index picks nothing.
        if (pick != null && pick >= 0) w.onPick(pick)
    }

    /**
     * Registers, once, the client tick handler that runs [update].
     */
    private fun ensureStarted() {
        if (started) return
        started = true
        @Suppress("UnstableApiUsage")
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                update()
                return false
            }

            override fun getEventClass() = TickEvent.End::class.java
        }.register()
    }

    @Composable
    private fun Content() {
        // Kept present during the fade-out so the menu does not pop out of
        // existence.
        val s = shown ?: return
        // Keyed on the session so a new wheel starts with fresh state.
        ProvideOneConfigTheme { key(s) { s.content(s) } }
    }
}
