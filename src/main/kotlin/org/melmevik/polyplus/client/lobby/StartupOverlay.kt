package org.melmevik.polyplus.client.lobby

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import java.util.concurrent.CompletableFuture
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.lobbyshell.onboardingPending
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.connection.ConnectionRoutes
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.Easing

/**
 * The branded startup hold: while the game loads, a dark plate shows the brand lockup and a progress
 * hairline. Once the lobby starts its reveal, the lockup moves onto the lobby's nav lockup (or the
 * onboarding card's lockup) and the plate fades out. Reduced motion only fades the plate.
 *
 * World reloads can draw the same plate through [reloadFrame].
 */
object StartupOverlay {
    /**
     * Both are 0xRRGGBB without alpha. WHITE also serves as the 24-bit colour mask.
     */
    private const val DARK = 0x11171C
    private const val WHITE = 0xFFFFFF

    // The lockup's design geometry: mark size, mark-to-word gap, wordmark aspect and height.
    private const val LOCKUP_MARK = 28f
    private const val LOCKUP_GAP = 10f
    private const val WORD_ASPECT = 5.3307f
    private const val WORD_HEIGHT = 27.72f

    private const val HERO_WIDTH_SHARE = 0.36f
    private const val HERO_HEIGHT_SHARE = 0.62f
    private const val HERO_CENTER = 0.47f
    private const val LINE_GAP = 72f

    private const val DESIGN_WIDTH = 1600f
    private const val DESIGN_HEIGHT = 900f
    private const val HOLD_LIMIT_SECONDS = 15.0
    private const val FADE_ONLY_SECONDS = 0.5f
    private const val RISE_CHROME_DELAY = 0.95
    private const val CARD_CHROME_DELAY = 0.35
    private const val RISE_SECONDS = 1.66f
    private const val CARD_SECONDS = 1.7f
    /**
     * LOAD_SHARE + HOLD_SHARE is 0.98, so the last 2% is left for the reveal.
     */
    private const val LOAD_SHARE = 0.72f
    private const val HOLD_SHARE = 0.26f
    private const val PROMPT_DELAY_SECONDS = 1.0
    private const val RELOAD_FADE_SECONDS = 0.3f

    private const val SCREEN_UNDER = true

    /** Width of the lobby's root layout, used to scale the published root-space boxes to canvas units. */
    @Volatile
    var rootWidth: Float = 0f

    /** The lobby's nav lockup bounds in root coordinates, the targets of the rise. */
    @Volatile
    var navMark: Box? = null

    @Volatile
    var navWord: Box? = null

    @Volatile
    var navLine: Box? = null

    /** The onboarding card's lockup bounds in root coordinates, the targets of the card handoff. */
    @Volatile
    var cardMark: Box? = null

    @Volatile
    var cardWord: Box? = null

    /** The card's ink color as 0xRRGGBB; the lockup fades from white to it during the card handoff. */
    @Volatile
    var cardInk: Int = 0xFFFFFF

    /** The card's growth, 0 while the overlay holds and 1 once the handoff is done. */
    @JvmField
    @Volatile
    var cardGrow: Float = 1f

    /** Whether the branded startup is still running. */
    @JvmField
    @Volatile
    var active = false
    private var shownProgress = 0f
    private var overlayDrawn = false
    private var holdNanos = 0L
    private var startNanos = 0L
    private var fallbackNanos = 0L
    private var card = false
    /**
     * Zero means the accent has not been read yet.
     */
    private var accent = 0

    private var quickPlay = false

    @JvmStatic
    fun enabled(): Boolean = PolyPlusConfig.brandedStartup

    @JvmStatic
    fun noteQuickPlay(enabled: Boolean) { quickPlay = enabled }
    fun quickPlaying(): Boolean = quickPlay

    /** Root-space bounds of [coordinates]. */
    fun place(coordinates: LayoutCoordinates): Box {
        val bounds = coordinates.boundsInRoot()

        return Box(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top)
    }

    /** Prompts wait until the hold has run for [PROMPT_DELAY_SECONDS]. */
    fun promptAllowed(): Boolean =
        !active || holdNanos != 0L && seconds(holdNanos, System.nanoTime()) >= PROMPT_DELAY_SECONDS

    /** Arms the overlay for the initial load; returns whether it did. */
    @JvmStatic
    fun begin(fadeIn: Boolean, loadFinished: Boolean): Boolean {
        val gesture = !fadeIn && !loadFinished && enabled()
        // Outside a new gesture, an active startup only clears overlayDrawn. holdsOverlay then
        // stays false until the overlay frame draws again.
        if (gesture) {cardGrow = 0f; overlayDrawn = false; active = true} else if (active) overlayDrawn = false
        return gesture
    }

    @JvmStatic
    fun holdsOverlay(): Boolean = active && overlayDrawn

    /** Ends the startup once loading has finished without the overlay or the lobby taking it over. */
    @JvmStatic
    fun onFrame() {
        if (!active) return
        val mc = Minecraft.getInstance()
        // The lobby screen finishes the startup itself through screenFrame, so it is excluded
        // here.
        if (!overlayHeld(mc) && loadFinished(mc) && ClientPlatform.currentScreen() !is PolyPlusLobbyScreen) {
            finished(mc)
        }
    }

    private fun overlayHeld(mc: Minecraft): Boolean = overlayDrawn && overlayOpen(mc)

    private fun overlayOpen(mc: Minecraft): Boolean = mc.overlay != null

    private fun loadFinished(mc: Minecraft): Boolean = mc.isGameLoadFinished

    /** Drops the startup; if the hold never began, the load sound plays once [reload] completes. */
    @JvmStatic
    fun abandon(reload: CompletableFuture<*>) {
        if (!active) return
        val mc = Minecraft.getInstance()
        // A zero holdNanos means enterHold never ran and never played the load sound, so it plays
        // once the reload completes, on the main executor.
        if (holdNanos == 0L) {
            reload.whenCompleteAsync({ _, _ -> StartupSounds.gameLoaded() }, LobbyCompat.mainExecutor(mc))
        }
        finished(mc)
    }

    /** Draws the hold over the current screen once the loading overlay is no longer holding it. */
    fun screenFrame(mc: Minecraft, g: GuiGraphicsExtractor) {
        // While the loading overlay still draws the plate, drawing here too would paint it twice.
        if (!active || overlayHeld(mc)) return

        StartupTextures.load(mc)
        enterHold(true)
        val canvas = StartupCanvas(mc, g)
        canvas.raise()
        canvas.begin()
        val done = draw(canvas, 1f, true)
        canvas.end()
        if (done) finished(mc)
    }

    /**
     * Draws the loading overlay's frame. While [holding], the screen below is drawn first; once the
     * sequence completes the overlay is closed.
     */
    @JvmStatic
    fun frame(mc: Minecraft, g: GuiGraphicsExtractor, partial: Float, reload: Float, holding: Boolean) {
        overlayDrawn = true
        StartupTextures.load(mc)
        enterHold(holding)

        val canvas = StartupCanvas(mc, g)
        // The screen below is drawn first because the plate turns translucent as it fades.
        if (holding) canvas.drawScreenBelow(partial)
        canvas.begin()
        val done = draw(canvas, reload, holding)
        canvas.end()

        if (!done) return
        finished(mc)
        // The overlay is cleared only after finished, so the textures are already released when
        // the vanilla overlay goes away.
        mc.overlay = null
    }

    /** Whether a fading-in reload gets the branded plate instead of the vanilla overlay. */
    @JvmStatic
    fun ownsReload(fadeIn: Boolean): Boolean {
        if (!fadeIn || !enabled()) return false
        val mc = Minecraft.getInstance()
        val screen = ClientPlatform.currentScreen()
        // The plate is used only on a routed screen that is not a connection screen, and only with
        // no connection or a local server.
        return ScreenRouter.originOf(screen) != null && !ConnectionRoutes.isConnectionScreen(screen) &&
                (mc.connection == null || mc.isLocalServer)
    }

    /** Per-screen state of one world-reload fade. */
    class ReloadState {
        /**
         * The fade-in is timed from when this state is created.
         */
        internal val startNanos = System.nanoTime()
        internal var endNanos = 0L
        internal var shown = 0f
    }

    /**
     * One frame of a world reload: the plate fades in over [RELOAD_FADE_SECONDS], the hairline tracks
     * [reload], and after [finished] the plate fades out again. Returns true once it has faded out.
     */
    @JvmStatic
    fun reloadFrame(
        mc: Minecraft, g: GuiGraphicsExtractor, partial: Float,
        state: ReloadState, reload: Float, finished: Boolean,
    ): Boolean {
        val now = System.nanoTime()
        // The exit start is latched on the first finished frame, and the fade-out counts from
        // there.
        if (finished && state.endNanos == 0L) state.endNanos = now

        // Reduced motion skips both fades.
        val reduced = Motion.reduced
        val alpha = if (reduced) 1f else clamp(seconds(state.startNanos, now).toFloat() / RELOAD_FADE_SECONDS)
        val exit = when {
            state.endNanos == 0L -> 0f
            reduced -> 1f
            else -> clamp(seconds(state.endNanos, now).toFloat() / RELOAD_FADE_SECONDS)
        }
        val canvas = StartupCanvas(mc, g)
        if (exit >= 1f) {
            canvas.drawScreenBelow(partial)
            // The startup shares these textures, so they are released only when no startup is
            // running.
            if (!active) StartupTextures.release(mc)
            return true
        }

        StartupTextures.load(mc)
        // Zero means the accent has not been read yet. The mask drops its alpha, and tint adds the
        // alpha back.
        if (accent == 0) accent = ThemeConfig.accentColor.argb and WHITE
        state.shown = clamp(maxOf(state.shown, state.shown * 0.88f + (if (finished) 1f else reload) * 0.12f))

        // The plate's opacity is the lower of the fade-in and the fade-out.
        val shown = minOf(alpha, 1f - exit)
        if (shown < 1f) canvas.drawScreenBelow(partial)
        canvas.begin()
        rect(canvas, 0f, 0f, canvas.width, canvas.height, tint(DARK, shown))
        val lockup = hero(canvas)
        brand(canvas, lockup.mark, lockup.word, tint(WHITE, shown))
        // The hairline is 2 physical pixels in canvas units, but never under 1 unit. At pixelScale
        // 2 that is 1; at pixelScale 1 it is 2.
        val hairline = maxOf(2f / canvas.pixelScale, 1f)
        val lineY = lockup.bottom + LINE_GAP * designUnit(canvas.width, canvas.height)
        rect(canvas, lockup.left, lineY, lockup.width, hairline, tint(WHITE, 0.10f * shown))
        rect(canvas, lockup.left, lineY, lockup.width * state.shown, hairline, tint(accent, shown))

        canvas.end()
        return false
    }

    private fun enterHold(holding: Boolean) {
        // holdNanos is set once, so the reveal, the card choice and the load sound happen only on
        // the first holding frame.
        if (holding && holdNanos == 0L) {
            holdNanos = System.nanoTime()
            card = onboardingPending()
            LobbyScene.startupReveal(if (card) CARD_CHROME_DELAY else RISE_CHROME_DELAY)
            StartupSounds.gameLoaded()
        }
    }

    private fun draw(canvas: StartupCanvas, reload: Float, holding: Boolean): Boolean {
        val now = System.nanoTime()
        if (accent == 0) accent = ThemeConfig.accentColor.argb and WHITE
        val lobbyForward = ClientPlatform.currentScreen() is PolyPlusLobbyScreen
        val interlude = !lobbyForward || LobbyScene.phase == LobbyScene.Phase.FAILED
        val giveUp = holding && seconds(holdNanos, now) > HOLD_LIMIT_SECONDS
        // The fade-only path is taken only before the reveal has started. Once startNanos is set,
        // the move runs to its end even if the lobby fails or the limit passes.
        if (holding && (interlude || giveUp) && startNanos == 0L) return fadeOnly(canvas, now)
        val revealing = holding && LobbyScene.revealStarted()
        // startNanos is latched on the first revealing frame, so the ambience starts once.
        if (revealing && startNanos == 0L) {
            startNanos = now
            LobbyAmbience.startup()
        }
        // Reduced motion replaces the lockup's move with a plain fade.
        if (startNanos != 0L && Motion.reduced)
            return fadeOnly(canvas, now)
        // Before the reveal, t stays 0, so the lockup stays centered and the hairline follows
        // progress.
        val t = if (startNanos == 0L) 0f else seconds(startNanos, now).toFloat()
        val load = progress(reload, holding, revealing, now)

        return if (card) drawCard(canvas, t, load) else drawRise(canvas, t, load)
    }

    /** Fades the plate and the centered lockup out over [FADE_ONLY_SECONDS] without moving anything. */
    private fun fadeOnly(canvas: StartupCanvas, now: Long): Boolean {
        cardGrow = 1f
        // The fade start is latched on the first fade-only frame. The fade returns true 0.5 s
        // later.
        if (fallbackNanos == 0L) fallbackNanos = now
        val fade = seconds(fallbackNanos, now).toFloat() / FADE_ONLY_SECONDS
        val alpha = 1f - clamp(fade)
        rect(canvas, 0f, 0f, canvas.width, canvas.height, tint(DARK, alpha))
        val lockup = hero(canvas)
        brand(canvas, lockup.mark, lockup.word, tint(WHITE, alpha))

        return fade >= 1f
    }

    /** Moves the lockup and hairline onto the lobby's nav lockup while the plate fades out. */
    private fun drawRise(canvas: StartupCanvas, t: Float, progress: Float): Boolean {
        val width = canvas.width
        val height = canvas.height
        // Published boxes are in root units. With no root width yet, the scale stays 1.
        val scale = if (rootWidth > 0f) width / rootWidth else 1f
        val hero = hero(canvas)
        val fallback = navFallback(width, height)
        val mark = navMark?.scaled(scale) ?: fallback.mark
        val word = navWord?.scaled(scale) ?: fallback.word
        val line = navLine?.scaled(scale)

        // The lockup moves from t = 0.08 s to 1.08 s, and cubic clamps it at both ends.
        val motion = cubic((t - 0.08f) / 1f)
        // The plate clears between 0.04 s and 0.92 s.
        val outScreen = 1f - smooth(0.04f, 0.92f, t)
        rect(canvas, 0f, 0f, width, height, tint(DARK, outScreen))
        brand(
            canvas, hero.mark.mix(mark, motion), hero.word.mix(word, motion),
            tint(WHITE, 1f - smooth(1.2f, 1.62f, t)),
        )

        val hairline = maxOf(2f / canvas.pixelScale, 1f)
        val heroLine = Box(hero.left, hero.bottom + LINE_GAP * designUnit(width, height), hero.width, hairline)
        // Without a published nav line, the hairline shrinks into the wordmark's bottom-left corner.
        val target = line ?: Box(word.x, word.y + word.h, 0f, hairline)
        val frame = heroLine.mix(target, cubic((t - 0.04f) / 0.92f))
        val trackAlpha = 0.10f * (1f - smooth(0f, 0.25f, t))
        rect(canvas, frame.x, frame.y, frame.w, frame.h, track(trackAlpha, t))
        // During the reveal the hairline is full. Before it, the hairline tracks load progress.
        val traced = frame.w * if (t > 0f) 1f else progress
        rect(
            canvas, frame.x, frame.y, traced, frame.h,
            tint(accent, 1f - smooth(1.15f, 1.6f, t))
        )

        // 1.66 s falls just after the last fade ends at 1.62 s.
        return t >= RISE_SECONDS
    }

    /**
     * Moves the lockup onto the onboarding card's lockup, fading its color to [cardInk], while the
     * hairline shrinks to the center and the plate fades out.
     */
    private fun drawCard(canvas: StartupCanvas, t: Float, progress: Float): Boolean {
        val width = canvas.width
        val height = canvas.height
        val scale = if (rootWidth > 0f) width / rootWidth else 1f
        val hero = hero(canvas)
        val fallback = navFallback(width, height)
        val mark = cardMark?.scaled(scale) ?: fallback.mark
        val word = cardWord?.scaled(scale) ?: fallback.word

        val screenGate = 0.04f
        val screenClear = 0.92f
        val reformFrom = 0.05f
        val reformSpan = 0.95f
        val warpFrom = 0.55f
        val warpSpan = 0.8f
        val fadeFrom = 1.30f
        val fadeSpan = 0.35f

        // The card grows from 0 at 0.55 s to 1 at 1.35 s.
        cardGrow = cubic((t - warpFrom) / warpSpan)
        val outScreen = 1f - smooth(screenGate, screenClear, t)
        rect(canvas, 0f, 0f, width, height, tint(DARK, outScreen))
        val reform = cubic((t - reformFrom) / reformSpan)
        brand(
            canvas, hero.mark.mix(mark, reform), hero.word.mix(word, reform),
            tint(mix(WHITE, cardInk, reform), 1f - smooth(fadeFrom, fadeFrom + fadeSpan, t)),
        )

        val thick = maxOf(2f / canvas.pixelScale, 1f)
        // The hairline shrinks from full width to zero over the first 0.5 s, staying centered.
        val done = 1f - cubic(t / 0.5f)
        val segW = hero.width * done
        val lineY = hero.bottom + LINE_GAP * designUnit(width, height)
        rect(canvas, (width - hero.width) / 2f, lineY, hero.width, thick, track(0.10f * if (t > 0f) done else 1f, t))
        rect(canvas, (width - segW) / 2f, lineY, segW * if (t > 0f) 1f else progress, thick, tint(accent, 1f - smooth(0.35f, 0.55f, t)))

        // 1.7 s falls after the lockup fade ends at 1.30 + 0.35 = 1.65 s.
        return t >= CARD_SECONDS
    }

    private fun rect(canvas: StartupCanvas, x: Float, y: Float, w: Float, h: Float, argb: Int) {
        // Fully transparent quads are skipped. ushr reads the alpha byte regardless of sign.
        if (argb ushr 24 == 0) return

        canvas.quad(StartupTextures.pixel, x, y, w, h, argb)
    }

    private fun brand(canvas: StartupCanvas, mark: Box, word: Box, argb: Int) {
        if (argb ushr 24 == 0) return

        canvas.quad(StartupTextures.mark(mark.h * canvas.pixelScale), mark.x, mark.y, mark.w, mark.h, argb)
        canvas.quad(StartupTextures.word(word.h * canvas.pixelScale), word.x, word.y, word.w, word.h, argb)
    }

    /** The centered lockup, sized to a share of the canvas. */
    private fun hero(canvas: StartupCanvas): Lockup {
        val width = canvas.width
        val height = canvas.height
        // 185.767 is the lockup's full design width: mark, gap and wordmark.
        val scale = minOf(width * HERO_WIDTH_SHARE, height * HERO_HEIGHT_SHARE) / 185.767f
        val mark = LOCKUP_MARK * scale
        val gap = LOCKUP_GAP * scale
        val word = WORD_HEIGHT * scale
        val wordW = word * WORD_ASPECT
        val contentW = mark + gap + wordW
        val left = (width - contentW) / 2f
        val center = height * HERO_CENTER

        return Lockup(
            Box(left, center - mark / 2f, mark, mark),
            Box(left + mark + gap, center - word / 2f, wordW, word),
            bottom = center + mark / 2f, left = left, width = contentW,
        )
    }

    /** The nav lockup's expected place, for when the lobby has not published its bounds. */
    private fun navFallback(width: Float, height: Float): Lockup {
        val scale = designUnit(width, height)
        val mark = LOCKUP_MARK * scale
        val word = WORD_HEIGHT * scale
        val centerY = 32f * scale
        val left = 28f * scale

        return Lockup(
            Box(left, centerY - mark / 2f, mark, mark),
            Box(left + mark + LOCKUP_GAP * scale, centerY - word / 2f, word * WORD_ASPECT, word),
        )
    }

    /**
     * The hairline's progress: loading fills up to [LOAD_SHARE], the hold eases toward
     * [LOAD_SHARE] + [HOLD_SHARE], and the reveal completes it. It never moves backwards.
     */
    private fun progress(progress: Float, holding: Boolean, revealing: Boolean, now: Long): Float {
        val real = when {
            revealing -> 1f
            !holding -> progress * LOAD_SHARE
            else -> {
                val elapsed = seconds(holdNanos, now).toFloat()
                // 1 - e^(-0.9 s): after 1 s of hold this is about 0.59, giving 0.72 + 0.26 * 0.59
                // ≈ 0.87. It never reaches 0.98 while holding; only the reveal takes it to 1.
                val eased = 1f - kotlin.math.exp((-elapsed * 0.90f).toDouble()).toFloat()
                LOAD_SHARE + HOLD_SHARE * eased
            }
        }
        // Eases 12% of the remaining way toward the target each frame and never drops below the
        // last value, so the hairline cannot jump or move back. Example: shown 0.50, real 0.72
        // gives 0.50 * 0.88 + 0.72 * 0.12 = 0.5264.
        shownProgress = clamp(maxOf(shownProgress, shownProgress * 0.88f + real * 0.12f))
        return shownProgress
    }

    private fun finished(mc: Minecraft) {
        active = false
        cardGrow = 1f
        StartupTextures.release(mc)
    }

    private fun seconds(from: Long, now: Long): Double = (now - from) / 1_000_000_000.0

    /**
     * One unit per design pixel. 1600 × 900 gives 1; 800 × 600 gives min(0.5, 0.667) = 0.5.
     */
    private fun designUnit(width: Float, height: Float): Float =
        minOf(width / DESIGN_WIDTH, height / DESIGN_HEIGHT)

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    private fun clamp(value: Float): Float = value.coerceIn(0f, 1f)

    /**
     * Callers pass edge0 < edge1; equal edges would divide by zero.
     */
    private fun smooth(edge0: Float, edge1: Float, x: Float): Float = Easing.smoothstep((x - edge0) / (edge1 - edge0))

    private fun cubic(x: Float): Float {
        val t = clamp(x)
        // Ease-in-out cubic over a clamped input: cubic(0.25) = 0.0625 and cubic(0.5) = 0.5.
        return if (t < 0.5f) 4f * t * t * t else 1f - ((-2f * t + 2f).let { it * it * it }) / 2f
    }

    /**
     * Before the reveal the plate is opaque, so the track is drawn as DARK already blended with
     * WHITE. Once the plate fades, it becomes translucent white instead.
     */
    private fun track(alpha: Float, t: Float): Int = if (t > 0f) tint(WHITE, alpha) else tint(mix(DARK, WHITE, alpha), 1f)

    /**
     * Alpha is clamped to 0..1 and placed in the top byte; 0.5 gives 0x7F. The colour is masked to
     * 24 bits.
     */
    private fun tint(rgb: Int, alpha: Float): Int = (clamp(alpha) * 255f).toInt() shl 24 or (rgb and WHITE)

    private fun mix(from: Int, to: Int, t: Float): Int {
        // Each channel is interpolated on its own and truncated toward zero.
        val r = ((from shr 16 and 0xFF) + ((to shr 16 and 0xFF) - (from shr 16 and 0xFF)) * t).toInt()
        val g = ((from shr 8 and 0xFF) + ((to shr 8 and 0xFF) - (from shr 8 and 0xFF)) * t).toInt()
        val b = ((from and 0xFF) + ((to and 0xFF) - (from and 0xFF)) * t).toInt()

        return r shl 16 or (g shl 8) or b
    }

    /** Root-space bounds. */
    class Box(val x: Float, val y: Float, val w: Float, val h: Float) {
        fun mix(to: Box, t: Float): Box = Box(lerp(x, to.x, t), lerp(y, to.y, t), lerp(w, to.w, t), lerp(h, to.h, t))

        fun scaled(by: Float): Box = Box(x * by, y * by, w * by, h * by)
    }

    /** The two-part lockup: mark and wordmark, plus the extent the hairline is laid out against. */
    private class Lockup(val mark: Box, val word: Box, val bottom: Float = 0f, val left: Float = 0f, val width: Float = 0f)
}
