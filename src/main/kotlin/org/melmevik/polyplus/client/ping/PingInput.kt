package org.melmevik.polyplus.client.ping

import net.minecraft.class_1109
import net.minecraft.class_239
import net.minecraft.class_310
import net.minecraft.class_3417
import net.minecraft.class_3675
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.ui.v1.keybind.KeyModifiers
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.ping.PingPickInvoker

/**
 * The keyboard side: hold → wheel, tap → instant ping, tap own/reply →
 * cancel/toggle, and the notice sounds. Registered on the OneConfig event bus;
 * [PingTargeting] does the aiming.
 */
object PingInput {

    /** Release within this long counts as a tap, beyond it as a hold. */
    private const val HOLD_MS = 350L

    /** A second tap within this long turns the last go/look ping into a danger ping. */
    private const val DOUBLE_TAP_MS = 350L

    /** Dragging a pending press further than this (px) opens the wheel. */
    private const val DRAG_OPEN_PX = 7.0

    /** Crosshair within this GUI-px radius selects own markers to clear. */
    private const val CLEAR_RADIUS = 14f

    private const val SEND_PITCH = 1.6f
    private const val RECEIVE_PITCH = 1.25f
    private const val REPLY_PITCH = 0.9f
    private const val VOLUME = 0.6f

    /** The refused-ping hint below the crosshair: shown this long, fading over its last [HINT_FADE_MS]. */
    private const val HINT_MS = 1600L
    private const val HINT_FADE_MS = 300L
    private const val HINT_OFFSET = 16
    private const val HINT_PAD_X = 4
    private const val HINT_PAD_Y = 2
    private const val HINT_PLATE = 0xB0101014.toInt()
    private const val HINT_TEXT = -0x1
    private var hint: String? = null
    private var hintUntil = 0L

    /**
     * Read through isHeld(); written only by onKeybindState.
     */
    @Volatile private var held: Boolean = false

    /**
     * True from an accepted press until it turns into a tap, a drag-opened wheel or a hold-opened
     * wheel.
     */
    private var pending = false
    private var pressedAt = 0L
    private var dragX = 0.0
    private var dragY = 0.0

    private class LastTap(val id: String, val hit: PingHit, val at: Long)

    private var lastTap: LastTap? = null
    private var started = false
    /**
     * Ping ids as of the last tick; any foreign id missing here plays the receive cue.
     */
    private var seen: Set<String> = emptySet()

    /** The ping bind took an attack/pick-block press; on release it picks instead of tapping. */
    @Volatile private var pickDeferred = false

    /** Our own pick is running, so [takesPickBlock] must not swallow it. */
    private var vanillaPick = false

    /** Idempotent — safe to call before any tick (e.g. from the wheel). */
    fun ensureStarted() {
        if (started) return
        started = true
        class Hook : EventHandler<org.melmevik.oneconfig.api.event.v1.events.TickEvent.End>() {
            override fun getEventClass() = org.melmevik.oneconfig.api.event.v1.events.TickEvent.End::class.java

            override fun handle(event: org.melmevik.oneconfig.api.event.v1.events.TickEvent.End): Boolean {
                tick()
                return false
            }
        }
        Hook().register()
    }

    fun isHeld(): Boolean = held

    /** Receives the pressed state of the ping bind. */
    @JvmStatic
    fun onKeybindState(pressed: Boolean) {
        ensureStarted()
        if (pressed) {
            held = true
            // A press is only armed when pinging works and no wheel is open; otherwise its release
            // only clears pickDeferred.
            if (canPing() && !WheelOverlay.isOpen) {
                pending = true
                pressedAt = System.currentTimeMillis()
                dragX = 0.0
                dragY = 0.0
            }
        } else {
            held = false
            if (pending) {
                pending = false
                // Read and reset together so a deferred pick never carries over to the next press.
                val deferred = pickDeferred
                pickDeferred = false
                if (canPing()) {
                    // A deferred pick only runs when the crosshair hits something; a miss falls
                    // back to a normal tap.
                    if (deferred && crosshairInReach()) pickBlock() else tap()
                }
            } else {
                pickDeferred = false
            }
        }
    }

    /**
     * Called with the raw look delta. While a press is pending the look is
     * swallowed; once the drag passes [DRAG_OPEN_PX] the wheel opens, seeded
     * with the accumulated drag.
     */
    fun consumePendingLook(dx: Double, dy: Double): Boolean {
        if (!pending || !held) return false
        dragX += dx
        dragY += dy
        // Squared lengths avoid a sqrt: a drag of (5, 4) gives 41 < 49 and stays pending, (5, 5)
        // gives 50 and opens the wheel.
        if (dragX * dragX + dragY * dragY < DRAG_OPEN_PX * DRAG_OPEN_PX) return true
        val startX = dragX
        val startY = dragY
        // Clearing pending means later look deltas pass through and the release no longer taps.
        pending = false
        pickDeferred = false
        if (canPing() && !WheelOverlay.isOpen && openWheel()) WheelOverlay.consumeLook(startX, startY)
        // The delta that crossed the threshold is swallowed even when no wheel opened.
        return true
    }

    /**
     * True when the ping bind claims the attack/pick-block press, which is
     * then swallowed. Gated by [canPing], without which a bound mouse button
     * would eat the pick even with pings off.
     */
    @JvmStatic
    fun takesPickBlock(): Boolean {
        if (vanillaPick || !canPing()) return false
        val bind = PolyPlusConfig.pingKeybind
        if (!bind.isBound || !sharesPickInput(bind)) return false
        // Only claimed while a press is pending or the bind is physically down; otherwise the
        // vanilla action goes ahead.
        if (!pending && !isBindDown(bind)) return false
        pickDeferred = true
        return true
    }

    // Checks the bind directly against the held mouse buttons or keys.
    private fun isBindDown(bind: org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind): Boolean {
        val mouseBtns = bind.mouseBtns
        if (mouseBtns != null && mouseBtns.isNotEmpty()) {
            return mouseBtns.any { KeybindManager.isTriggeredByMouse(bind, it) }
        }
        val heldKeys = KeybindManager.heldKeys
        var mods: Byte = 0
        // Modifiers are the OR of every held key's modifier bits.
        for (k in heldKeys) mods = (mods.toInt() or KeyModifiers.of(k).toInt()).toByte()
        return bind.test(heldKeys, emptySet(), mods)
    }

    private fun sharesPickInput(bind: org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind): Boolean {
        // Matches by code: a mouse-type binding is compared with the bind's mouse buttons,
        // anything else with its key codes.
        val pack = class_3675.method_15981(
            class_310.method_1551().field_1690.field_1871.method_1428()
        )
        return if (pack.method_1442() == class_3675.class_307.field_1672) {
            bind.mouseBtns?.contains(pack.method_1444()) == true
        } else {
            bind.keyCodes?.contains(pack.method_1444()) == true
        }
    }

    /** Everything the ping system needs the world to support right now. */
    fun canPing(): Boolean {
        if (!PolyPlusPartyConfig.pingsEnabled) return false
        val client = class_310.method_1551()
        if (client.field_1724 == null || ClientPlatform.currentScreen() != null) return false
        if (LobbyScene.terrainActive()) return false
        return PartyPings.currentDimension() != null
    }

    /** Sound cue for a reply. */
    fun replyCue() {
        if (PolyPlusPartyConfig.pingsEnabled) playSound(REPLY_PITCH)
    }

    /**
     * Opens the reply wheel when aimed at someone else's ping that can be
     * answered, else the plain marker wheel.
     */
    private fun openWheel(): Boolean {
        val reply = replyTarget()
        return if (reply != null) PingReplyWheel.open(reply) else PingWheel.open()
    }

    /** Reply wheel → same toggle behaviour as a press. */
    internal fun replyFromWheel(ping: Ping, reply: PingReply) {
        // Choosing the reply already given clears it.
        val next = if (PartyPings.myReply(ping.id) == reply) PingReply.NONE else reply
        PartyPings.reply(ping, next)
    }

    /**
     * The wheel's send action. A given [hit] is used as is; without one it
     * raycasts like a fresh tap would.
     */
    internal fun sendFromWheel(kind: PingKind, hit: PingHit?) {
        // A raycast miss sends nothing.
        val aimed = hit ?: PingTargeting.raycast(1f) ?: return
        send(kind, aimed)
    }

    // True when the crosshair targets something (anything but a miss).
    private fun crosshairInReach(): Boolean {
        val client = class_310.method_1551()
        val crosshair = client.field_1765 ?: return false
        val type = crosshair.method_17783() ?: return false
        return type != class_239.class_240.field_1333
    }

    // Runs the vanilla pick; vanillaPick keeps takesPickBlock from swallowing it.
    private fun pickBlock() {
        vanillaPick = true
        try {
            (class_310.method_1551() as PingPickInvoker).`polyplus$pick`()
        } finally {
            // Reset in finally so a throwing pick cannot leave pick-block claiming disabled.
            vanillaPick = false
        }
    }

    /** Runs once per client tick: turns a long hold into the wheel and cues new pings from others. */
    internal fun tick() {
        // Checked once per tick, so the wheel opens up to a tick after HOLD_MS.
        if (pending && held && System.currentTimeMillis() - pressedAt >= HOLD_MS) {
            pending = false
            pickDeferred = false
            if (canPing() && !WheelOverlay.isOpen) openWheel()
        }
        val all = PartyPings.pings.value
        val ids = all.mapTo(HashSet()) { it.id }
        // At most one cue per tick, however many new pings arrived.
        if (PolyPlusPartyConfig.pingsEnabled &&
            PolyPlusPartyConfig.pingsShowOthers &&
            all.any { !it.own && it.id !in seen }) playSound(RECEIVE_PITCH)
        // Updated even with pings or others hidden, so re-enabling them does not cue old pings.
        seen = ids
    }

    private fun tap() {
        val now = System.currentTimeMillis()
        // Any tap consumes lastTap, so a double-tap only follows a tap that sent a ping.
        val last = lastTap.also { lastTap = null }
        val doubleTap = last != null && now - last.at <= DOUBLE_TAP_MS
        // Double-tap on an own go/look ping replaces it with a danger ping at the same spot.
        if (doubleTap) {
            val own = PartyPings.pings.value.find { it.own && it.id == last!!.id }
            // Only untargeted or block-targeted go/look pings are upgraded.
            if (own != null && (own.kind == PingKind.GO || own.kind == PingKind.LOOK) &&
                (own.target == null || own.target.type == PingTargetType.BLOCK)
            ) {
                PartyPings.clear(own.id)
                // Uses the first tap's hit, not the current aim.
                send(PingKind.DANGER, last!!.hit)
                return
            }
        }
        // Crosshair on an own marker → retract it.
        val x = PartyPings.pings.value.filter { it.own }.let(::pingUnderCrosshair)
        if (x != null) {
            PartyPings.clear(x.id)
            return
        }
        // Aimed at someone else's ping you can answer → toggle the coming-reply.
        val reply = replyTarget()
        if (reply != null) {
            val next = if (PartyPings.myReply(reply.id) == PingReply.COMING) PingReply.NONE else PingReply.COMING
            PartyPings.reply(reply, next)
            return
        }
        // Nothing under the crosshair: the tap does nothing.
        val hit = PingTargeting.raycast(1f) ?: return
        // A ping that wasn't sent can't be followed up by a double-tap.
        val id = send(hit.kind, hit) ?: return
        lastTap = LastTap(id, hit, now)
    }

    /** Someone else's answerable ping under the crosshair, if any. */
    private fun replyTarget(): Ping? {
        // Own markers under the crosshair take precedence.
        if (pingUnderCrosshair(PartyPings.pings.value.filter { it.own }) != null) return null
        val visible = PingMarkers.visiblePings().filter { !it.own && PartyPings.canReply(it) }
        return pingUnderCrosshair(visible)
    }

    private fun pingUnderCrosshair(own: List<Ping>): Ping? {
        if (own.isEmpty()) return null
        val cx = PingProjection.guiWidth() / 2f
        val cy = PingProjection.guiHeight() / 2f
        // Scaled with the marker size.
        val radius = CLEAR_RADIUS * PolyPlusPartyConfig.pingMarkerScale / 100f
        return own.firstOrNull { p ->
            val s = PingMarkers.screenPosition(p, 1f)
            // A square box test per axis, not a circle; the first match in list order wins.
            s != null && s.onScreen && kotlin.math.abs(s.x - cx) <= radius && kotlin.math.abs(s.y - cy) <= radius
        }
    }

    /** Returns the new ping's id on success, null when the ping wasn't sent. */
    private fun send(kind: PingKind, hit: PingHit): String? {
        val dim = PartyPings.currentDimension() ?: return null
        // A label is only sent along with a target.
        val label = hit.label?.takeIf { hit.target != null }
        if (!PartyPings.send(kind, dim, hit.x, hit.y, hit.z, hit.target, label)) {
            val cooldown = PartyPings.sendCooldownMs()
            hint = if (cooldown > 0L) "Too many pings, try again in ${(cooldown + 999L) / 1000L}s" else "Could not ping there"
            hintUntil = System.currentTimeMillis() + HINT_MS
            return null
        }
        hint = null
        // Marks every current id, including the new one, so the next tick plays no receive cue for
        // it.
        seen = seen + PartyPings.pings.value.map { it.id } // our own ping is not news
        playSound(SEND_PITCH)
        // The new ping is taken to be the own ping with the latest sentAt.
        return PartyPings.pings.value.filter { it.own }.maxByOrNull { it.sentAt }?.id
    }

    /** Draws the refused-ping hint below the crosshair (MixinPingHud), fading out over its last [HINT_FADE_MS]. */
    @JvmStatic
    fun renderHint(graphics: net.minecraft.client.gui.GuiGraphicsExtractor?) {
        val message = hint ?: return
        val left = hintUntil - System.currentTimeMillis()
        if (left <= 0L || !canPing()) {
            hint = null
            return
        }
        val alpha = (left / HINT_FADE_MS.toFloat()).coerceIn(0f, 1f)
        val canvas = PingCanvas(graphics)
        val cx = (PingProjection.guiWidth() / 2f).toInt()
        val y = (PingProjection.guiHeight() / 2f).toInt() + HINT_OFFSET
        val half = canvas.width(message) / 2 + HINT_PAD_X
        canvas.fill(cx - half, y, cx + half, y + canvas.lineHeight + HINT_PAD_Y * 2, faded(HINT_PLATE, alpha))
        canvas.text(message, cx - canvas.width(message) / 2, y + HINT_PAD_Y + 1, faded(HINT_TEXT, alpha))
    }

    /** [argb] with its alpha byte scaled by [a]. */
    private fun faded(argb: Int, a: Float): Int = (((argb ushr 24) * a).toInt() shl 24) or (argb and 0x00FFFFFF)

    private fun playSound(pitch: Float) {
        if (!PolyPlusPartyConfig.pingsSound) return
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_4757(class_3417.field_14793.comp_349(), pitch, VOLUME),
        )
    }
}
