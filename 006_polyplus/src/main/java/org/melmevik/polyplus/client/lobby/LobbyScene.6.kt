package org.melmevik.polyplus.client.lobby

import java.util.UUID
import kotlin.math.floor
import net.minecraft.client.Minecraft
import org.lwjgl.sdl.SDLMouse
import org.melmevik.polyplus.api.lobby.Avatar
import org.melmevik.polyplus.api.lobby.AvatarRole
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

object LobbyScene {
    private var session: LobbySession? = null

    /** Whether the lobby scene is currently swapped in. */
    @Volatile
    private var swappedIn: Boolean = false

    // seconds of the last sim tick reached by a catch-up of more than two steps
    private var lastPoseTime: Double = 0.0

    /** The latest sample of the inputs feed, or null when the session has no inputs. */
    @Volatile
    private var driven: Driven? = null

    /** True while advanceDriven is stepping the scene forward. */
    private var simulating: Boolean = false

    /** True once a failing inputs feed has been warned about, so the warning stays one-shot. */
    private var inputsFailed: Boolean = false

    private fun recast(mc: Minecraft, scene: Live, cast: LobbyCast) {
        for (friend in cast.party + cast.background) {
            val avatar = scene.avatars.firstOrNull { it.uuid == friend.uuid } ?: continue
            if (avatar.project(friend.whereabouts)) {
                (avatar as Any as PlayerEmotesAccess).`polyplus$emoteController`().stop()
            }
        }
        val party = cast.party.mapTo(HashSet()) { it.uuid }
        val background = cast.background.mapTo(HashSet()) { it.uuid }
        // The local avatar is never moved or removed by a recast.
        for (avatar in scene.avatars.filterNot { it.isLocal }) {
            val uuid = avatar.uuid
            val wanted = when {
                uuid in party -> scene.stage.slots
                uuid in background -> scene.stage.background
                else -> null
            }
            // Already resting on one of the slots it belongs to.
            if (wanted != null && wanted.any { it === avatar.rest }) continue
            // First slot in the wanted list that no avatar currently rests on.
            val slot = wanted?.firstOrNull { free -> scene.avatars.none { it.rest === free } }
            if (slot == null) {
                if (avatar.projection > 0.0) {
                    avatar.dismiss()
                    continue
                }
                leave(scene, avatar)
                continue
            }
            LobbyEntrance.walk(scene.level, avatar, slot, scene.avatars, tick()) { time -> entranceView(mc, scene, time) }
        }
        val arrivals = arrive(scene, cast.party, scene.stage.slots) +
            arrive(scene, cast.background, scene.stage.background)
        if (arrivals.isEmpty()) return
        // Spectral arrivals get no planned entrance but are still subscribed below.
        LobbyEntrance.plan(scene.level, arrivals.filterNot { it.spectral }, scene.avatars, tick()) { time ->
            entranceView(mc, scene, time)
        }
        subscribe(arrivals)
    }

    private fun sample(mc: Minecraft) {
        val inputs = session?.inputs
        if (inputs == null) {
            driven = null
            return
        }
        // A failing feed warns once and holds the last good sample.
        driven = runCatching { read(mc, inputs) }.getOrElse { error ->
            if (!inputsFailed) LOBBY_LOGGER.warn("Lobby inputs failed", error)
            inputsFailed = true
            // With no earlier sample, falls back to zero elapsed, clock 6000, a centred pointer
            // and the window aspect.
            driven ?: Driven(0.0, 6000L, 0.5f, 0.5f, windowAspect(mc), LobbyCast(emptyList(), emptyList()), LobbyReveal.WAVE)
        }
    }

    private fun read(mc: Minecraft, inputs: LobbyInputs): Driven {
        // Each field falls back to its own neutral value instead of discarding the whole sample.
        val others = inputs.others()
        val aspect = inputs.aspect()
        val elapsedRaw = inputs.elapsedSeconds()
        // NaN, infinite and negative elapsed values all become 0.
        val elapsed = if (elapsedRaw.isFinite()) elapsedRaw.coerceAtLeast(0.0) else 0.0
        // floorMod keeps the clock in 0..23999 even for negative input, for example -1 becomes
        // 23999.
        val clock = Math.floorMod(inputs.clock(), 24000L)
        return Driven(
            elapsed,
            clock,
            unit(inputs.mouseX()),
            unit(inputs.mouseY()),
            if (aspect.isFinite() && aspect > 0.0) aspect else windowAspect(mc),
            LobbyCast(castOf(others, AvatarRole.PARTY), castOf(others, AvatarRole.BACKGROUND)),
            LobbyReveal.byId(inputs.reveal()) ?: LobbyReveal.WAVE,
        )
    }

    /**
     * Non-finite input centres the pointer at 0.5.
     */
    private fun unit(value: Float): Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 0.5f

    /** Distinct roster per role, duplicates folded on the first occurrence so both casts stay id-unique. */
    private fun castOf(others: List<Avatar>, role: AvatarRole): List<LobbyFriend> =
        others.filter { it.role() == role }.distinctBy { it.id() }.map { LobbyFriend(it.id(), it.name()) }

    /**
     * Height is clamped to 1 so a zero-height window does not divide by zero.
     */
    private fun windowAspect(mc: Minecraft): Double = mc.window.width.toDouble() / mc.window.height.coerceAtLeast(1)

    private fun viewAspect(mc: Minecraft): Double = driven?.aspect ?: windowAspect(mc)

    private fun pointerX(mc: Minecraft): Double =
        driven?.mouseX?.toDouble()
            ?: (LobbyCompat.mouseX(mc) / mc.window.screenWidth.coerceAtLeast(1)).coerceIn(0.0, 1.0)

    private fun pointerY(mc: Minecraft): Double =
        driven?.mouseY?.toDouble()
            ?: (LobbyCompat.mouseY(mc) / mc.window.screenHeight.coerceAtLeast(1)).coerceIn(0.0, 1.0)

    /** A driven sample always counts as inside. */
    private fun pointerInside(mc: Minecraft): Boolean =
        driven != null || (mc.isWindowActive() && SDLMouse.SDL_GetMouseFocus() == mc.window.handle())

    /** Cubic easing of [offset] that flattens out toward ±1. */
    private fun soften(offset: Double): Double = offset * (1.5 - 0.5 * offset * offset)

    private fun drivenPartial(): Float? = driven?.let {
        // Fractional part of the tick count, for example 3.26 s gives 65.2 ticks and a phase of
        // 0.2.
        val ticks = it.elapsed * 20.0
        (ticks - floor(ticks)).toFloat()
    }

    /** The driven sample's sub-tick phase in 0..1 while swapped in, else null. */
    @JvmStatic
    fun framePartial(): Float? = if (swappedIn) drivenPartial() else null

    private fun advanceDriven(mc: Minecraft, scene: Live) {
        val frame = driven ?: return
        // Target tick is elapsed seconds times 20, truncated; for example 3.26 s gives tick 65.
        val target = (frame.elapsed * 20.0).toLong()
        // A sample behind the simulation rewinds first, so steps below counts forward from the
        // rewound tick.
        if (target < scene.simTick) {
            rewind(mc, scene, frame, target)
        }
        val everyone = frame.cast.party + frame.cast.background
        for (friend in everyone) {
            // putIfAbsent keeps the first tick a friend was seen at; later samples never move it.
            scene.joined.putIfAbsent(friend.uuid, scene.simTick)
        }
        recast(mc, scene, due(frame.cast, scene.joined, scene.simTick, target))
        // Catch-up is capped at 2400 ticks per sample; a zero or negative count runs no steps.
        val steps = (target - scene.simTick).coerceAtMost(2400L)
        // Someone joins partway through this catch-up, so the cast has to be re-checked every step.
        val late = everyone.any { (scene.joined[it.uuid] ?: 0L) in (scene.simTick + 1L)..(scene.simTick + steps) }
        simulating = true
        try {
            for (step in 0L until steps) {
                if (late) {
                    recast(mc, scene, due(frame.cast, scene.joined, scene.simTick, target))
                }
                scene.simTick += 1L
                tickSceneEntities(scene.level)
                for (avatar in scene.avatars) {
                    if (avatar.consumeLanded()) {
                        land(avatar)
                    }
                }
                // Only on catch-ups longer than two steps, and only during their last 20 steps.
                if (steps > 2L && steps - step <= 20L) {
                    warmGaze(scene)
                }
            }
        } finally {
            // Cleared in finally so a throwing tick does not leave the flag set.
            simulating = false
        }
        if (steps > 2L) {
            lastPoseTime = scene.simTick / 20.0
        }
        hover(frame)
    }

    private fun due(cast: LobbyCast, joined: Map<UUID, Long>, tick: Long, target: Long): LobbyCast {
        // A friend with no join record counts as joining at target, so they are only due once tick
        // reaches target.
        val present = { friend: LobbyFriend -> (joined[friend.uuid] ?: target) <= tick }
        return LobbyCast(cast.party.filter(present), cast.background.filter(present))
    }

    private fun warmGaze(scene: Live) {
        val time = scene.simTick / 20.0
        scene.avatars.forEach { idle(it, null, time, 0.05) }
    }

}
