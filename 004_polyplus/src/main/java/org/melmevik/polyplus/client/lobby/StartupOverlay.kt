package org.melmevik.polyplus.client.lobby

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.onboardingPending
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.Easing
import kotlin.math.exp
import kotlin.math.max

/**
 * The branded startup animation: the PolyPlus lockup, held near the middle of the screen over a
 * dark backing while the game loads, then flown into its resting place.
 *
 * Two modes:
 *
 * - **Rise**: the lockup settles into the lobby's top-left nav lockup ([navMark], [navWord],
 *   [navLine]).
 * - **Card** (when onboarding is pending): the lockup settles into the onboarding card's lockup
 *   ([cardMark], [cardWord]) while its colour blends to [cardInk].
 *
 * Reduced motion, a missing lobby, a failed scene or a hold past [HOLD_LIMIT_SECONDS] fall back to
 * a plain fade.
 */
object StartupOverlay {
    private const val DARK = 0x11171C
    private const val WHITE = 0xFFFFFF

    // The PolyPlus lockup on its native grid: a 28-unit mark, a 10-unit gap and a 27.72-unit-high
    // wordmark.
    private const val LOCKUP_MARK = 28f
    private const val LOCKUP_GAP = 10f
    private const val WORD_ASPECT = 5.3307f
    private const val WORD_HEIGHT = 27.72f
    // The hero lockup is sized to the smaller of these canvas shares and centred at HERO_CENTER of
    // the canvas height.
    private const val HERO_WIDTH_SHARE = 0.36f
    private const val HERO_HEIGHT_SHARE = 0.62f
    private const val HERO_CENTER = 0.47f
    private const val LINE_GAP = 72f      // the loading line hangs this far (in design units) beneath the lockup
    // Reference canvas size for design units.
    private const val DESIGN_WIDTH = 1600f
    private const val DESIGN_HEIGHT = 900f
    // The longest hold before the hero gives up and fades.
    private const val HOLD_LIMIT_SECONDS = 15.0
    // Length of the plain fade used for reduced motion, failure and timeouts.
    private const val FADE_ONLY_SECONDS = 0.5f
    // Delay handed to the lobby's reveal, per mode.
    private const val RISE_CHROME_DELAY = 0.95
    private const val CARD_CHROME_DELAY = 0.35
    private const val RISE_SECONDS = 1.66f  // total length of the rise flight
    private const val CARD_SECONDS = 1.7f         // total length of the card flight
    // The loading line fills to LOAD_SHARE during the reload, then creeps across HOLD_SHARE while held.
    private const val LOAD_SHARE = 0.72f
    private const val HOLD_SHARE = 0.26f
    private const val PROMPT_DELAY_SECONDS = 1.0
    private const val RELOAD_FADE_SECONDS = 0.30f
    private const val SCREEN_UNDER = false

    /** Width of the measured root, used to map measured boxes onto the canvas. */
    @Volatile
    var rootWidth = 0f

    /** The nav lockup's boxes, measured from the lobby screen; null falls back to [navFallback]. */
    @Volatile
    var navMark: Box? = null

    @Volatile
    var navWord: Box? = null

    @Volatile
    var navLine: Box? = null

    /** The onboarding card's lockup boxes, the card flight's target. */
    @Volatile
    var cardMark: Box? = null

    @Volatile
    var cardWord: Box? = null

    /** The colour the brand blends to in card mode. */
    @Volatile
    var cardInk = WHITE

    /** How far the card has grown in: 0 at a fresh start, 1 once settled. */
    @Volatile
    @JvmField
    var cardGrow = 1f

    /** The hero owns the live frame once an initial launch begins. */
    @Volatile
    @JvmField
    var active = false

    private var shownProgress = 0f
    private var overlayDrawn = false
    private var holdNanos = 0L
    private var startNanos = 0L
    private var fallbackNanos = 0L
    private var card = false
    private var accent = 0

    /** Whether this session was launched into Quick Play. */
    private var quickPlay = false

    @JvmStatic
    fun enabled(): Boolean = PolyPlusConfig.getBrandedStartup()

    /** Records whether this session uses Quick Play. */
    @JvmStatic
    fun noteQuickPlay(enabled: Boolean) {
        quickPlay = enabled
    }

    fun quickPlaying(): Boolean = quickPlay

    /** Measures a laid-out element's bounds in root coordinates. */
    fun place(coordinates: LayoutCoordinates): Box {
        val rect = coordinates.boundsInRoot()
        return Box(rect.left, rect.top, rect.width, rect.height)
    }

    /** Prompts may show once the hero is gone or has been held for [PROMPT_DELAY_SECONDS]. */
    fun promptAllowed(): Boolean =
        !active || holdNanos != 0L && seconds(holdNanos, System.nanoTime()) >= PROMPT_DELAY_SECONDS

    /**
     * Overlay begin: `true` when this is an initial load (no fade-in, load not yet finished, feature
     * enabled) — a fresh animation starts.
     */
    @JvmStatic
    fun begin(fadeIn: Boolean, loadFinished: Boolean): Boolean {
        // An initial launch needs no fade-in, an unfinished load and the feature switched on; only
        // then does a fresh animation start, with the card ungrown.
        val initial = !fadeIn && !loadFinished && enabled()
        if (initial) {
            cardGrow = 0f
            overlayDrawn = false
            active = true
        } else if (active) {
            // A later overlay begin while the hero is active clears overlayDrawn, so holdsOverlay
            // is false until the hero draws over that overlay.
            overlayDrawn = false
        }
        return initial
    }

    /** Whether the hero is active and has drawn over the overlay. */
    @JvmStatic
    fun holdsOverlay(): Boolean = active && overlayDrawn

    /** Per-frame check: ends the hero once loading has finished, unless the lobby screen is up. */
    @JvmStatic
    fun onFrame() {
        if (!active) return
        val mc = Minecraft.m_20213497()
        if (overlayHeld(mc) || !loadFinished(mc)) return
        if (ClientPlatform.currentScreen() !is PolyPlusLobbyScreen) {
            finished(mc)
        }
    }

    private fun overlayHeld(mc: Minecraft): Boolean = overlayDrawn && overlayOpen(mc)

    private fun overlayOpen(mc: Minecraft): Boolean =
        false

    private fun loadFinished(mc: Minecraft): Boolean = mc != null

    @JvmStatic
    fun legacySplash() {
        if (!begin(false, false)) return
        val mc = Minecraft.m_20213497()
        StartupTextures.load(mc)
        val canvas = StartupCanvas(mc)
        canvas.projectWindow()
        canvas.begin()
        draw(canvas, 0f, false)
        canvas.end()
    }

    /** Ends the hero when the legacy init completes, unless the lobby screen is up. */
    @JvmStatic
    fun legacyInitDone() {
        if (active && ClientPlatform.currentScreen() !is PolyPlusLobbyScreen) {
            finished(Minecraft.m_20213497())
        }
    }

    /** Advances and paints the brand whenever vanilla runs its legacy loading surface. */
    fun legacyFrame() {
        if (!active) return
        val mc = Minecraft.m_20213497()
        enterHold(true)
        val canvas = StartupCanvas(mc)
        canvas.begin()
        val done = draw(canvas, 1f, true)
        canvas.end()
        if (done) finished(mc)
    }

    private fun enterHold(holding: Boolean) {
        // holdNanos is never cleared here, so the mode choice, reveal, and loaded sound happen at
        // most once. Card or rise is fixed from this moment.
        if (holding && holdNanos == 0L) {
            holdNanos = System.nanoTime()
            card = onboardingPending()
            LobbyScene.startupReveal(if (card) CARD_CHROME_DELAY else RISE_CHROME_DELAY)
            StartupSounds.gameLoaded()
        }
    }

    /** Draws one complete animation frame. Returns true when the hand-off to the lobby is done. */
    private fun draw(canvas: StartupCanvas, reload: Float, holding: Boolean): Boolean {
        val now = System.nanoTime()
        // The accent colour is read once and kept without alpha; 0 means "not read yet".
        if (accent == 0) accent = ThemeConfig.accentColor.argb and 0x00FFFFFF
        val lobby = ClientPlatform.currentScreen() is PolyPlusLobbyScreen
        val failed = LobbyScene.phase == LobbyScene.Phase.FAILED
        val timedOut = holding && seconds(holdNanos, now) > HOLD_LIMIT_SECONDS
        // Without a lobby to fly into, on failure or after too long a hold, just fade out.
        if (holding && (!lobby || failed || timedOut) && startNanos == 0L) return fadeOnly(canvas, now)
        val started = holding && LobbyScene.revealStarted()
        if (started && startNanos == 0L) {
            startNanos = now
            LobbyAmbience.startup()
        }
        // Reduced motion: fade instead of flying.
        if (startNanos != 0L && Motion.reduced) return fadeOnly(canvas, now)

        // t stays 0 until the lobby reveal starts, which keeps the lockup at the hero position
        // with only the loading line moving.
        val t = if (startNanos == 0L) 0f else seconds(startNanos, now).toFloat()
        val line = progress(reload, holding, started, now)
        return if (card) drawCard(canvas, t, line) else drawRise(canvas, t, line)
    }

    /** Plain fade of the backing and brand, for reduced motion, failure and timeouts. */
    private fun fadeOnly(canvas: StartupCanvas, now: Long): Boolean {
        // The card shows fully grown under a plain fade, since no card flight will grow it.
        cardGrow = 1f
        // The fade clock starts on the first fade frame and is never reset, so the backing and
        // brand reach alpha 0 after 0.5 s.
        if (fallbackNanos == 0L) fallbackNanos = now
        val t = seconds(fallbackNanos, now).toFloat() / FADE_ONLY_SECONDS
        val alpha = 1f - clamp(t)
        rect(canvas, 0f, 0f, canvas.width, canvas.height, tint(DARK, alpha))
        val hero = hero(canvas)
        brand(canvas, hero.mark, hero.word, tint(WHITE, alpha))
        return t >= 1f
    }

    private fun drawRise(canvas: StartupCanvas, t: Float, line: Float): Boolean {
        val w = canvas.width
        val h = canvas.height
        // Canvas units per root pixel — maps measured boxes onto the canvas.
        val guiPerPx = if (rootWidth > 0f) w / rootWidth else 1f
        val from = hero(canvas)
        val fallback = navFallback(w, h)
        val toMark = navMark?.scaled(guiPerPx) ?: fallback.mark
        val toWord = navWord?.scaled(guiPerPx) ?: fallback.word
        val toLine = navLine?.scaled(guiPerPx)
        // The flight runs from t = 0.08 s to 1.08 s. The brand fades between 1.20 s and 1.62 s, so
        // it is gone before RISE_SECONDS ends the rise.
        val m = cubic((t - 0.08f) / 1.00f)
        rect(canvas, 0f, 0f, w, h, tint(DARK, 1f - smooth(0.04f, 0.92f, t)))
        brand(canvas, from.mark.mix(toMark, m), from.word.mix(toWord, m), tint(WHITE, 1f - smooth(1.20f, 1.62f, t)))
        // The line is two physical pixels thick but never thinner than one canvas unit.
        val thick = max(2f / canvas.pixelScale, 1f)
        val lineFrom = Box(from.left, from.bottom + LINE_GAP * designUnit(w, h), from.width, thick)
        // Without a measured nav line, the line collapses to zero width under the wordmark's
        // bottom-left corner.
        val lineTo = toLine ?: Box(toWord.x, toWord.y + toWord.h, 0f, thick)
        val current = lineFrom.mix(lineTo, cubic((t - 0.04f) / 0.92f))

        // The track under the line, fading out as the flight starts.
        val note = 0.10f * (1f - smooth(0.00f, 0.25f, t))
        rect(
            canvas, current.x, current.y, current.w, current.h,
            track(note, t)
        )
        // The accent fill: loading progress before the flight, full width once it moves.
        rect(
            canvas,
            current.x,
            current.y,
            current.w * if (t > 0f) 1f else line,
            current.h,
            tint(accent, 1f - smooth(1.15f, 1.60f, t))
        )

        return t >= RISE_SECONDS
    }

    // The card path: the lockup flies into the onboarding card's lockup while its colour blends to
    // [cardInk], and the line shrinks away from its centre.
    private fun drawCard(canvas: StartupCanvas, t: Float, line: Float): Boolean {
        val w = canvas.width
        val h = canvas.height
        val guiPerPx = if (rootWidth > 0f) w / rootWidth else 1f
        val from = hero(canvas)
        val fallback = navFallback(w, h)
        val toMark = cardMark?.scaled(guiPerPx) ?: fallback.mark
        val toWord = cardWord?.scaled(guiPerPx) ?: fallback.word
        // The card grows in from t = 0.55 s to 1.35 s, while the flight and the colour blend run
        // from 0.05 s to 1.0 s.
        cardGrow = cubic((t - 0.55f) / 0.80f)
        val m = cubic((t - 0.05f) / 0.95f)
        rect(canvas, 0f, 0f, w, h, tint(DARK, 1f - smooth(0.04f, 0.92f, t)))
        brand(
            canvas, from.mark.mix(toMark, m), from.word.mix(toWord, m),
            tint(mix(WHITE, cardInk, m), 1f - smooth(1.30f, 1.65f, t))
        )

        val thick = max(2f / canvas.pixelScale, 1f)
        // Over the first 0.5 s the line narrows to nothing about the canvas centre, and its accent
        // fill fades between 0.35 s and 0.55 s.
        val shrink = 1f - cubic(t / 0.50f)
        val lineW = from.width * shrink
        val lineY = from.bottom + LINE_GAP * designUnit(w, h)
        rect(
            canvas, (w - from.width) / 2f, lineY, from.width, thick,
            track(0.10f * if (t > 0f) shrink else 1f, t)
        )
        rect(
            canvas, (w - lineW) / 2f, lineY, lineW * if (t > 0f) 1f else line, thick,
            tint(accent, 1f - smooth(0.35f, 0.55f, t))
        )

        return t >= CARD_SECONDS
    }

    private fun rect(canvas: StartupCanvas, x: Float, y: Float, w: Float, h: Float, argb: Int) {
        // Fully transparent quads are skipped; any alpha above 0 is drawn.
        if (argb ushr 24 != 0) canvas.quad(StartupTextures.pixel, x, y, w, h, argb)
    }

    private fun brand(canvas: StartupCanvas, mark: Box, word: Box, argb: Int) {
        if (argb ushr 24 == 0) return
        canvas.quad(
            StartupTextures.mark(mark.h * canvas.pixelScale),
            mark.x,
            mark.y,
            mark.w,
            mark.h,
            argb
        )
        canvas.quad(
            StartupTextures.word(word.h * canvas.pixelScale),
            word.x,
            word.y,
            word.w,
            word.h,
            argb
        )
    }

    private fun hero(canvas: StartupCanvas): Lockup {
        val w = canvas.width
        val h = canvas.height
        // 185.767 is the lockup's native width: 28 + 10 + 27.72 × 5.3307. At 800×450, min(288,
        // 279) / 185.767 ≈ 1.50, which gives a mark of about 42 units.
        val scale = minOf(w * HERO_WIDTH_SHARE, h * HERO_HEIGHT_SHARE) / 185.767f
        val markSize = LOCKUP_MARK * scale
        val gap = LOCKUP_GAP * scale
        val wordHeight = WORD_HEIGHT * scale
        val wordWidth = wordHeight * WORD_ASPECT
        val total = markSize + gap + wordWidth
        val left = (w - total) / 2f
        val center = h * HERO_CENTER
        return Lockup(
            Box(left, center - markSize / 2f, markSize, markSize),
            Box(left + markSize + gap, center - wordHeight / 2f, wordWidth, wordHeight),
            center + markSize / 2f,
            left,
            total
        )
    }

    // The top-left resting lockup in canvas units, used when no measurement exists.
    private fun navFallback(w: Float, h: Float): Lockup {
        // This uses the same grid as the hero lockup. At 1600×900 one unit is one canvas unit,
        // giving a 28-unit mark at x = 28, centred 32 units down.
        val unit = designUnit(w, h)
        val mark = 28f * unit
        val word = 27.72f * unit
        val center = 32f * unit
        val x = 28f * unit
        return Lockup(
            Box(x, center - mark / 2f, mark, mark),
            Box(x + mark + 10f * unit, center - word / 2f, word * 5.3307f, word)
        )
    }

    private fun progress(reload: Float, holding: Boolean, started: Boolean, now: Long): Float {
        val target = when {
            started -> 1f
            !holding -> reload * LOAD_SHARE
            else -> LOAD_SHARE + HOLD_SHARE *
                (1f - exp(-seconds(holdNanos, now).toFloat() * 0.90f))
        }
        // Each frame moves 12% of the way toward the target and never goes backwards. While held,
        // the target nears 0.98: after 1 s it is 0.72 + 0.26 × (1 − e^−0.9) ≈ 0.87.
        shownProgress = clamp(max(shownProgress, shownProgress * 0.88f + target * 0.12f))
        return shownProgress
    }

    private fun finished(mc: Minecraft) {
        active = false
        cardGrow = 1f
        StartupTextures.release(mc)
    }

    private fun seconds(from: Long, now: Long): Double = (now - from) / 1e9

    private fun designUnit(w: Float, h: Float): Float =
        minOf(w / DESIGN_WIDTH, h / DESIGN_HEIGHT)

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    private fun clamp(value: Float): Float = value.coerceIn(0f, 1f)

    // Smoothstep of value between the from and to keys.
    private fun smooth(from: Float, to: Float, value: Float): Float =
        Easing.smoothstep((value - from) / (to - from))

    /**
     * Cubic ease-in-out on the clamped input: 0 → 0, 0.25 → 0.0625, 0.5 → 0.5, 1 → 1.
     */
    private fun cubic(value: Float): Float {
        val t = clamp(value)
        if (t < 0.5f) return 4f * t * t * t
        val u = -2f * t + 2f
        return 1f - u * u * u / 2f
    }

    // The line's track: translucent white once moving, a solid blend into the backing before.
    private fun track(alpha: Float, t: Float): Int =
        if (t > 0f) tint(WHITE, alpha) else tint(mix(DARK, WHITE, alpha), 1f)

    private fun tint(rgb: Int, alpha: Float): Int =
        (((clamp(alpha) * 255f).toInt() shl 24) or (rgb and 0x00FFFFFF))

    /**
     * Only RGB is blended and the result has zero alpha, so it must go through tint before
     * drawing.
     */
    private fun mix(from: Int, to: Int, t: Float): Int {
        val r = lerp(((from shr 16) and 0xFF).toFloat(), ((to shr 16) and 0xFF).toFloat(), t).toInt()
        val g = lerp(((from shr 8) and 0xFF).toFloat(), ((to shr 8) and 0xFF).toFloat(), t).toInt()
        val b = lerp((from and 0xFF).toFloat(), (to and 0xFF).toFloat(), t).toInt()
        return (r shl 16) or (g shl 8) or b
    }

    class Box(val x: Float, val y: Float, val w: Float, val h: Float) {
        fun mix(to: Box, t: Float): Box = Box(
            lerp(x, to.x, t), lerp(y, to.y, t),
            lerp(w, to.w, t), lerp(h, to.h, t)
        )

        fun scaled(by: Float): Box = Box(x * by, y * by, w * by, h * by)
    }

    /** Mark and wordmark boxes plus the lockup's bottom, left edge and width. */
    private class Lockup(val mark: Box, val word: Box, val bottom: Float = 0f, val left: Float = 0f, val width: Float = 0f)

}
