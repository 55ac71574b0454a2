package org.melmevik.polyplus.client.ping

import kotlin.experimental.or
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_24654288
import net.minecraft.unmapped.C_53396390
import org.melmevik.oneconfig.api.event.v1.events.KeyInputEvent
import org.melmevik.oneconfig.api.event.v1.events.MouseInputEvent
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.events.WindowFocusEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.ui.v1.keybind.KeyModifiers
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.oneconfig.internal.legacy.InputConstants
import org.melmevik.oneconfig.internal.legacy.KeyCodes
import org.melmevik.oneconfig.internal.legacy.SimpleSoundInstance
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Drives the ping keybind. One press does one thing:
 *
 * - hold past [HOLD_MS] (or drag the aim past [DRAG_OPEN_PX]): the ping wheel opens, or the reply
 * wheel when another player's ping is hovered.
 * - short tap over a ping you placed: clear it.
 * - short tap over another player's ping you may reply to: toggle your Coming reply.
 * - short tap anywhere else: ping what the crosshair points at, or show a blocked hint.
 * - a second quick tap on your last Go or Look ping: replace it with Danger.
 */
object PingInput {

    private const val HOLD_MS = 350L
    private const val DOUBLE_TAP_MS = 350L
    private const val DRAG_DELAY_MS = 150L
    private const val DRAG_OPEN_PX = 7.0

    private const val SEND_PITCH = 1.6f
    private const val RECEIVE_PITCH = 1.25f
    private const val REPLY_PITCH = 0.9f
    private const val BLOCKED_PITCH = 0.7f
    private const val VOLUME = 0.6f

    private const val HINT_MS = 1600L
    private const val HINT_FADE_MS = 300L
    private const val HINT_OFFSET = 16
    private const val HINT_PAD_X = 4
    private const val HINT_PAD_Y = 2
    private const val HINT_PLATE = 0xB0101014.toInt()
    private const val HINT_TEXT = -0x1

    private const val MIN_ALPHA = 0.05f
    private const val MS_PER_SECOND = 1000L

    @Volatile private var held = false

    /** The press has not yet become a tap or a wheel open. */
    private var pending = false

    private var pressedAt = 0L
    private var dragX = 0.0
    private var dragY = 0.0

    private var started = false
    private var seen: Set<String> = emptySet()

    /** This press is also vanilla's pick block with something in reach, so its release does not ping. */
    private var pickPress = false

    /** The pick block half of this press is to be cancelled, see [takesPickBlock]. */
    private var swallowPick = false

    // raw key and mouse state, matched against the ping keybind in syncRaw
    private val downKeys = HashSet<Int>()
    private val downMouse = HashSet<Int>()
    private var rawActive = false
    private var rawSeen = false

    private var hint: String? = null
    private var hintUntil = 0L

    private var lastTap: LastTap? = null

    /** Registers the event handlers once. */
    fun ensureStarted() {
        // Guards registration, so the handlers are attached only once however often this is
        // called.
        if (started) return
        started = true
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                tick()
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
        // raw input, tracked here so the keybind state can be computed directly.
        object : EventHandler<MouseInputEvent>() {
            override fun handle(event: MouseInputEvent): Boolean {
                val e = event
                val button = e.component1()
                val action = e.component2()
                // Action 1 is a press. Any other action is treated as a release.
                if (action == 1) {
                    downMouse.add(button)
                } else {
                    downMouse.remove(button)
                }
                syncRaw()
                return false
            }

            override fun getEventClass(): Class<MouseInputEvent> = MouseInputEvent::class.java
        }.register()
        object : EventHandler<KeyInputEvent>() {
            override fun handle(event: KeyInputEvent): Boolean {
                val e = event
                val key = e.component1()
                val action = e.component3()
                // action 2 is a key repeat
                if (key == 0 || action == 2) return false
                if (action == 1) downKeys.add(key) else downKeys.remove(key)
                syncRaw()
                return false
            }

            override fun getEventClass(): Class<KeyInputEvent> = KeyInputEvent::class.java
        }.register()
        // losing focus can drop release events, so the tracked state is reset.
        object : EventHandler<WindowFocusEvent.Lost>() {
            override fun handle(event: WindowFocusEvent.Lost): Boolean {
                resetRaw()
                return false
            }

            override fun getEventClass(): Class<WindowFocusEvent.Lost> = WindowFocusEvent.Lost::class.java
        }.register()
    }

    /** True between press and release of the ping key. */
    fun isHeld(): Boolean = held

    /** Keybind state fallback, ignored once raw input has been seen. */
    @JvmStatic
    fun onKeybindState(pressed: Boolean) {
        ensureStarted()
        // Once raw edges have arrived, this fallback is ignored so one physical press does not
        // produce two press/release pairs.
        if (rawSeen) return
        if (pressed) press() else release()
    }

    /**
     * Computes the keybind's press/release edge from the tracked raw state.
     */
    private fun syncRaw() {
        val bind = PolyPlusConfig.pingKeybind
        // the modifier mask is built from the tracked down keys
        var modifiers: Byte = 0
        // The modifier mask is rebuilt from scratch on every raw event, so a released modifier
        // stops counting at once.
        for (key in downKeys) modifiers = modifiers or KeyModifiers.of(key)
        val active = bind.test(downKeys, downMouse, modifiers)
        // Only a change in the computed state counts. Extra keys going down or up while the bind
        // stays active do nothing.
        if (active == rawActive) return
        rawActive = active
        rawSeen = true
        if (active) press() else release()
    }

    /**
     * Clears the tracked keys and buttons and ends an active raw press without a release edge.
     */
    private fun resetRaw() {
        downKeys.clear()
        downMouse.clear()
        // Ending the press here does not call release, so losing focus never fires a tap. rawSeen
        // stays set.
        if (!rawActive) return
        rawActive = false
        held = false
        pending = false
        pickPress = false
    }

    /**
     * Starts a press, unless pinging is not possible, a wheel is open or text is being typed.
     */
    private fun press() {
        // Held is set even when the press is refused, so isHeld reports the physical key state.
        // Each press also starts with cleared per-press flags.
        held = true
        pending = false
        pickPress = false
        swallowPick = false
        if (!canPing() || WheelOverlay.isOpen() || TextInputFocus.isTyping()) return
        pending = true
        pressedAt = System.currentTimeMillis()
        dragX = 0.0
        dragY = 0.0
        if (!sharesPickInput(PolyPlusConfig.pingKeybind)) return
        // When the ping key is also the pick block key, a press with a block or entity in reach and no
        // hovered ping is left to pick block; otherwise pick block is swallowed.
        if (hoveredTarget() != null || !crosshairInReach() || usingItem()) swallowPick = true else pickPress = true
    }

    private fun usingItem(): Boolean = false

    /** True when the crosshair hits a block or entity. */
    private fun crosshairInReach(): Boolean {
        val mc = Minecraft.m_20213497()
        // With no hit result, the crosshair counts as out of reach.
        val type = mc.f_81460813?.f_92820457 ?: return false
        return type != C_24654288.C_25850426.f_05942551
    }

    private fun release() {
        held = false
        // Nothing happens on release once the hold or drag has opened the wheel, or the press was
        // refused.
        if (!pending) return
        pending = false
        val hadPick = pickPress
        pickPress = false
        // A press that went to pick block never also pings.
        if (hadPick || !canPing()) return
        // a quick press is a tap
        tap()
    }

    /**
     * Consumes cursor travel while a press may still become a drag, returns true while the look is taken.
     * Once the travel passes [DRAG_OPEN_PX] the wheel opens and receives the accumulated travel.
     */
    fun consumePendingLook(dx: Double, dy: Double): Boolean {
        if (!pending || !held) return false
        // During the first DRAG_DELAY_MS the look is neither taken nor accumulated, so small
        // movement right after the press still turns the camera and cannot open the wheel.
        if (System.currentTimeMillis() - pressedAt < DRAG_DELAY_MS) return false
        dragX += dx; dragY += dy
        // accumulated travel, not per event
        if (dragX * dragX + dragY * dragY < DRAG_OPEN_PX * DRAG_OPEN_PX) return true
        val sx = dragX
        val sy = dragY
        pending = false
        pickPress = false
        // The look is still reported as taken here, even when no wheel opens.
        if (!canPing() || WheelOverlay.isOpen()) return true
        // The wheel starts from the accumulated travel, so the drag that opened it also aims it.
        if (openWheel()) WheelOverlay.consumeLook(sx, sy)
        return true
    }

    /** Whether this press's pick block is to be cancelled, answered once. */
    @JvmStatic
    fun takesPickBlock(): Boolean {
        // One-shot: the flag is consumed by the first query, so only one pick block per press is
        // cancelled.
        if (!swallowPick) return false
        swallowPick = false
        return true
    }

    /** Whether the ping keybind uses the same key or button as vanilla pick block. */
    private fun sharesPickInput(bind: OneConfigKeybind): Boolean {
        if (!bind.isBound()) return false
        val code = Minecraft.m_20213497().f_58088711.f_77334082.m_31350030()
        // A code of 0 is treated as no key bound to pick block.
        if (code == 0) return false
        val converted = KeyCodes.fromLegacy(code)
        return if (converted.type == InputConstants.Type.MOUSE) {
            bind.getMouseBtns()?.contains(converted.value) == true
        } else {
            bind.getKeyCodes()?.contains(converted.value) == true
        }
    }

    /** Whether pinging is possible right now. */
    fun canPing(): Boolean {
        if (!PolyPlusPartyConfig.pingsEnabled) return false
        val mc = Minecraft.m_20213497()
        // needs a world and no open screen, not the lobby terrain, and a known dimension
        if (mc.f_28396371 == null || ClientPlatform.currentScreen() != null) return false
        if (LobbyScene.terrainActive()) return false
        return PartyPings.currentDimension() != null
    }

    /** Short sound cue for a reply. */
    fun replyCue() {
        if (PolyPlusPartyConfig.pingsEnabled) playSound(REPLY_PITCH)
    }

    // WHEEL PLUMBING

    private fun openWheel(): Boolean {
        val target = replyTarget()
        return if (target != null) PingReplyWheel.open(target) else PingWheel.open()
    }

    /** Sends the reply chosen on the wheel, choosing your current reply again retracts it. */
    internal fun replyFromWheel(ping: Ping, reply: PingReply) {
        // Choosing the reply you already gave sends NONE, retracting it.
        val chosen = if (PartyPings.myReply(ping.id) == reply) PingReply.NONE else reply
        sendReply(ping, chosen)
    }

    /** Sends the kind chosen on the wheel at the given hit, or at the crosshair when there is none. */
    internal fun sendFromWheel(kind: PingKind, hit: PingHit?) {
        val target = hit ?: PingTargeting.raycast(1f)
        if (target == null) blocked("Nothing to ping there") else send(kind, target)
    }

    // TAP LOGIC

    private class LastTap(val id: String, val hit: PingHit, val at: Long)

    private fun tap() {
        val now = System.currentTimeMillis()
        val last = lastTap
        /**
         * Cleared on every tap, so a double tap escalates at most once. Escalate does not record a
         * new LastTap, so a third quick tap pings normally.
         */
        lastTap = null

        // 1. A second quick tap may escalate the last ping sent by a tap.
        if (last != null && now - last.at <= DOUBLE_TAP_MS && escalate(last)) return

        // 2. Tapping a hovered ping clears your own, or toggles your Coming reply to another's.
        val hovered = hoveredTarget()
        if (hovered != null) {
            if (hovered.own) {
                PartyPings.clear(hovered.id)
            } else {
                // Coming toggles: if it is already your reply, it is retracted.
                val next = if (PartyPings.myReply(hovered.id) == PingReply.COMING) PingReply.NONE else PingReply.COMING
                sendReply(hovered, next)
            }
            return
        }

        // 3. Otherwise ping what the crosshair points at, or show blocked.
        val hit = PingTargeting.raycast(1f)
        if (hit == null) {
            blocked("Nothing to ping there")
            return
        }
        val id = send(hit.kind, hit) ?: return
        lastTap = LastTap(id, hit, now)
    }

    /** Replaces your still-present Go or Look ping on a block or no target with Danger. */
    private fun escalate(last: LastTap): Boolean {
        // Escalation needs the earlier ping to still be present and yours. If it expired or was
        // cleared, the tap falls through to the normal steps.
        val ping = PartyPings.pings.value.firstOrNull { it.own && it.id == last.id } ?: return false
        if (ping.kind != PingKind.GO && ping.kind != PingKind.LOOK) return false
        val target = ping.target
        // A ping with no target can be escalated, but an entity or other non-block target cannot.
        if (target != null && target.type != PingTargetType.BLOCK) return false
        PartyPings.clear(ping.id)
        // Danger is placed at the first tap's hit, not where the crosshair is now.
        send(PingKind.DANGER, last.hit)
        return true
    }

    /** The ping under the crosshair that your tap may act on, own pings always,
     * others' only when [PartyPings.canReply] allows. */
    private fun hoveredTarget(): Ping? =
        PingMarkers.hoveredPing()?.takeIf { it.own || PartyPings.canReply(it) }

    /** The hovered ping you may reply to, others' pings only. */
    private fun replyTarget(): Ping? = hoveredTarget()?.takeIf { !it.own }

    private fun sendReply(target: Ping, reply: PingReply) {
        if (PartyPings.reply(target, reply)) return
        val cooldown = PartyPings.replyCooldownMs()
        blocked(if (cooldown > 0L) cooldownText(cooldown) else "Could not send your reply")
    }

    /** Sends a ping at `hit`, or shows blocked when it is refused. Returns the id of your newest own
     * ping, null when nothing was sent. */
    private fun send(kind: PingKind, hit: PingHit): String? {
        val dim = PartyPings.currentDimension() ?: return null
        // The label is sent only when the hit has a target.
        val label = hit.label?.takeIf { hit.target != null }
        if (!PartyPings.send(kind, dim, hit.x, hit.y, hit.z, hit.target, label)) {
            val cooldown = PartyPings.sendCooldownMs()
            blocked(if (cooldown > 0L) cooldownText(cooldown) else "Could not ping there")
            return null
        }
        hint = null
        // Marks every current ping as seen, so the next tick does not play the receive cue right
        // after the send cue.
        seen = seen + PartyPings.pings.value.map { it.id }
        playSound(SEND_PITCH)
        // the newest own ping is the one just sent
        return PartyPings.pings.value.filter { it.own }.maxByOrNull { it.sentAt }?.id
    }

    /**
     * Rounds the remaining time up to whole seconds, so 1200 ms shows "2s" and 1000 ms shows "1s";
     * a hint never reads "0s" while a cooldown is still running.
     */
    private fun cooldownText(ms: Long): String = "Too many pings, try again in ${(ms + MS_PER_SECOND - 1L) / MS_PER_SECOND}s"

    private fun blocked(message: String) {
        hint = message
        hintUntil = System.currentTimeMillis() + HINT_MS
        playSound(BLOCKED_PITCH, low = true)
    }

    /** Draws the blocked hint below the crosshair, fading out over its last [HINT_FADE_MS]. */
    @JvmStatic
    fun renderHint(graphics: Any?) {
        val message = hint ?: return
        val left = hintUntil - System.currentTimeMillis()
        // The hint is dropped when it expires or pinging stops being possible, and does not come
        // back.
        if (left <= 0L || !canPing()) {
            hint = null
            return
        }
        if (Minecraft.m_20213497().f_58088711.f_06955029) return
        // Stays fully opaque until the last HINT_FADE_MS, then fades linearly: with 150 ms left,
        // alpha is 150 / 300 = 0.5.
        val alpha = (left / HINT_FADE_MS.toFloat()).coerceIn(0f, 1f)
        if (alpha < MIN_ALPHA) return
        val canvas = PingCanvas(graphics)
        val cx = (PingProjection.guiWidth() / 2f).roundToInt()
        val y = (PingProjection.guiHeight() / 2f).roundToInt() + HINT_OFFSET
        val half = canvas.width(message) / 2 + HINT_PAD_X
        // The plate is the text width plus HINT_PAD_X on each side, and lineHeight plus HINT_PAD_Y
        // above and below.
        canvas.fill(cx - half, y, cx + half, y + canvas.lineHeight + HINT_PAD_Y * 2, scaled(HINT_PLATE, alpha))
        canvas.text(message, cx - canvas.width(message) / 2, y + HINT_PAD_Y + 1, scaled(HINT_TEXT, alpha))
    }

    /**
     * Scales only the alpha byte and keeps RGB. For HINT_PLATE at a = 0.5, 0xB0 (176) becomes 88.
     */
    private fun scaled(argb: Int, a: Float): Int {
        val alpha = ((argb ushr 24) and 0xFF) * a
        return (alpha.roundToInt() shl 24) or (argb and 0x00FFFFFF)
    }

    // SOUND

    private fun playSound(pitch: Float, low: Boolean = false) {
        val sound = PolyPlusPartyConfig.pingsSound
        if (!sound) return
        val name = if (low) "note.bass" else "note.pling"
        Minecraft.m_20213497().m_08508000().m_76360080(SimpleSoundInstance.forUI(C_22168528(name), pitch, VOLUME) as C_53396390)
    }

    /**
     * Opens the wheel once a press is held past [HOLD_MS], and plays a cue for newly arrived pings.
     */
    private fun tick() {
        // Drops a swallow flag left over from a released press, so a later unrelated pick block is
        // not cancelled.
        if (!held) swallowPick = false
        // Any wheel opens only once per press, because pending is cleared first. Whether the wheel
        // actually opened is not checked.
        if (pending && held && System.currentTimeMillis() - pressedAt >= HOLD_MS) {
            pending = false
            pickPress = false // the wheel owns the release now
            if (canPing() && !WheelOverlay.isOpen()) openWheel()
        }
        // cue for others' pings that arrived since the last tick, once each. `seen` is replaced
        // every tick, so expired pings are not kept.
        val pings = PartyPings.pings.value
        val ids = pings.mapTo(HashSet()) { it.id }
        if (PolyPlusPartyConfig.pingsEnabled && PolyPlusPartyConfig.pingsShowOthers &&
            pings.any { !it.own && it.id !in seen }
        ) {
            playSound(RECEIVE_PITCH)
        }
        // Only ids present this tick are kept. A ping that expires and is later resent with the
        // same id would cue again.
        seen = ids
    }
}
