/*
 * Keeps a lobby scene with its own level and avatars and draws it behind lobby screens by swapping
 * it into the Minecraft client for a while. When a Driven frame is set, advanceDriven turns its
 * elapsed seconds into a target tick at 20 per second, rebuilds the avatars if time went
 * backwards, steps the scene forward and then updates label hover. shown decides whether the scene
 * may be drawn at all. swapped wraps a block between begin, which stores the client's level,
 * player, game mode, camera and settings in saved before replacing them, and end.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_42232651 as Entity
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.Display
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.PictureModeCompat
import java.util.UUID
import java.util.function.BooleanSupplier
import kotlin.math.abs
import kotlin.math.floor

object LobbyScene {

    /**
     * Projected name labels that hover hit-tests against the pointer.
     */
    @Volatile
    private var labels: List<Label> = emptyList()
    private var live: Live? = null
    private var session: LobbySession? = null
    /**
     * Client state stored by begin; while it is non-null begin returns false, so nested swaps
     * don't overwrite it.
     */
    private var saved: Saved? = null
    /**
     * Set only as the last step of begin, after every client field has been replaced; framePartial
     * returns null until then.
     */
    @Volatile
    private var swappedIn = false
    private var selected: LobbyAvatar? = null
    private var heldFor: Any? = null
    /**
     * Scene time in seconds, set after a catch-up of more than two steps.
     */
    private var lastPoseTime = 0.0
    @Volatile
    private var driven: Driven? = null
    /**
     * True only while advanceDriven's tick loop runs; the finally block resets it even if a tick
     * throws.
     */
    private var simulating = false
    private var hoveredTag: String? = null
    /**
     * The label the pointer last left and when it left, so hover can keep its focus for a short
     * while.
     */
    private var leftTag: String? = null
    private var leftAt = 0.0
    @Volatile
    private var reloadDone: BooleanSupplier? = null

    /**
     * A driven frame supplies its own pointer, so the window and mouse checks are skipped.
     */
    private fun pointerInside(mc: Minecraft): Boolean {
        if (driven != null) return true
        return Display.isActive() && Mouse.isInsideWindow()
    }

    /**
     * Eases a value so the curve is flat at ±1: 0.5 becomes 0.5 × (1.5 − 0.125) = 0.6875, and 1
     * stays 1.
     */
    private fun soften(value: Double): Double = value * (1.5 - 0.5 * value * value)

    /**
     * Fraction of the current tick: 1.23 s is 24.6 ticks, giving 0.6.
     */
    private fun drivenPartial(): Float? = driven?.let {
        val ticks = it.elapsed * 20.0
        (ticks - floor(ticks)).toFloat()
    }

    @JvmStatic
    fun framePartial(): Float? = if (swappedIn) drivenPartial() else null

    /**
     * Example: elapsed 3.0 s gives target 60; with simTick 40 the loop runs 20 steps. A target
     * below simTick triggers a full rebuild from tick 0 first.
     */
    private fun advanceDriven(mc: Minecraft, scene: Live) {
        val frame = driven ?: return
        val target = (frame.elapsed * 20.0).toLong()
        if (target < scene.simTick) {
            rewind(mc, scene, frame, target)
        }

        // putIfAbsent keeps a friend's first join tick, so later frames don't move it.
        for (friend in frame.cast.party + frame.cast.background) {
            scene.joined.putIfAbsent(friend.uuid, scene.simTick)
        }
        recast(mc, scene, due(frame.cast, scene.joined, scene.simTick, target))

        var steps = target - scene.simTick
        // Catch up at most 2400 ticks (two minutes) at once.
        steps = steps.coerceAtMost(2400L)
        val endTick = scene.simTick + steps
        // Recasting every step is only needed when some join tick falls inside the upcoming
        // window.
        val arriving = (frame.cast.party + frame.cast.background).any {
            val joinedAt = scene.joined[it.uuid] ?: 0L
            joinedAt in (scene.simTick + 1L)..endTick
        }
        simulating = true
        try {
            for (step in 0 until steps) {
                if (arriving) {
                    recast(mc, scene, due(frame.cast, scene.joined, scene.simTick, target))
                }
                scene.simTick++
                tickSceneEntities(scene.level)
                for (avatar in scene.avatars) {
                    if (avatar.consumeLanded()) land(avatar)
                }
                // During a catch-up of more than two steps, only the last 20 steps refresh gaze.
                if (steps > 2 && steps - step <= 20) warmGaze(scene)
            }
        } finally {
            simulating = false
        }

        if (steps > 2) lastPoseTime = scene.simTick / 20.0
        hover(frame)
    }

    private fun warmGaze(scene: Live) {
        val atTime = scene.simTick / 20.0
        for (avatar in scene.avatars) idle(avatar, null, atTime, 0.05)
    }

    /**
     * Label x and y are in −1..1 with y up; they map to 0..1 with y down. For a 4-letter non-local
     * name the padding is 0.082, so the pointer must be within 0.041 horizontally after scaling by
     * aspect, and between the anchor and 0.045 above it.
     */
    private fun under(label: Label, frame: Driven): Boolean {
        val sx = (label.x + 1.0) * 0.5
        val sy = (1.0 - label.y) * 0.5
        val padding = 0.03 + label.name.length * 0.013 + if (label.isLocal) 0.04 else 0.0
        if (abs(frame.mouseX - sx) * frame.aspect > padding / 2.0) return false
        val top = sy - 0.045
        return frame.mouseY in top..sy
    }

    /**
     * Avatars are rebuilt as new objects, so the selection is carried over by display name and is
     * dropped if no new avatar has that name.
     */
    private fun rewind(mc: Minecraft, scene: Live, frame: Driven, target: Long) {
        val kept = selected
        val keptName = kept?.lobbyDisplayName()

        for (avatar in scene.avatars) LobbyCompat.removeEntity(scene.level, avatar as Entity)
        if (!embedded) scene.avatars.firstOrNull { it.lobbyLocal() }?.let { PetManager.despawn(it.m_90846921()) }
        scene.avatars.clear()
        scene.worn.clear()
        scene.sight.clear()

        // Cast with tick 0, so only friends whose join tick is 0 or who were never recorded appear
        // at once; the rest are added by recast as the simulation replays.
        scene.avatars.addAll(
            castAvatars(mc, scene.level, scene.listener, scene.stage, due(frame.cast, scene.joined, 0L, target))
        )
        // The id counter restarts from the same base, offset by the number of avatars just cast.
        scene.nextAvatarId = 1347174746 + scene.avatars.size
        scene.simTick = 0L
        LobbyEntrance.plan(scene.level, scene.avatars.filterNot { it.spectral }, scene.avatars) { elapsed ->
            entrance(mc, scene, elapsed)
        }

        selected = keptName?.let { name -> scene.avatars.firstOrNull { it.lobbyDisplayName() == name } }
        LOBBY_LOGGER.debug("Lobby rewound to {}s", frame.elapsed)
    }

    private fun due(cast: LobbyCast, joined: Map<UUID, Long>, tick: Long, target: Long): LobbyCast {
        // A friend with no recorded join tick counts as joined at 0, so it is always due.
        fun arrived(friend: LobbyFriend) = (joined[friend.uuid] ?: 0L) <= tick && (joined[friend.uuid] ?: 0L) <= target
        return LobbyCast(party = cast.party.filter(::arrived), background = cast.background.filter(::arrived))
    }

    /**
     * Moving onto a new label focuses it at once. Leaving one starts a 1.4 s delay: a label left
     * at 5.0 s stays focused at 6.3 s and is released at 6.4 s, and only if nothing else took
     * focus meanwhile. Coming back before then cancels the release.
     */
    private fun hover(frame: Driven) {
        val now = frame.elapsed
        val tag = labels.firstOrNull { under(it, frame) }?.name
        val previous = hoveredTag
        if (tag != previous) {
            hoveredTag = tag
            previous?.let { leftTag = it; leftAt = now }
            tag?.let {
                if (it == leftTag) leftTag = null
                focus(it)
            }
        }
        val gone = leftTag ?: return
        // A label keeps focus for a moment after the cursor leaves it.
        if (now - leftAt < 1.4) return
        leftTag = null
        if (focused == gone) focus(null)
    }

    /**
     * Pairs friends who have no avatar yet with slots that no avatar rests in; zip stops at the
     * shorter list, so extra friends wait until a slot frees up.
     */
    private fun arrive(scene: Live, friends: List<LobbyFriend>, slots: List<LobbySlot>): List<LobbyAvatar> {
        val free = slots.filter { slot -> scene.avatars.none { it.rest === slot } }
        val freeFriends = friends.filter { friend -> scene.avatars.none { it.m_90846921() == friend.uuid } }
        return freeFriends.zip(free).map { (friend, slot) ->
            val avatar = friendAvatar(scene.level, friend, slot)
            enter(scene.level, scene.listener, avatar, scene.nextAvatarId++)
            scene.avatars += avatar
            friend.whereabouts?.let { avatar.conjure(it) }
            avatar
        }
    }

    private fun leave(scene: Live, avatar: LobbyAvatar) {
        // Focus is cleared before the avatar is removed, so selection never points at a departed
        // avatar.
        if (LobbyScene.selected === avatar) clearFocus()
        scene.avatars -= avatar
        scene.worn -= avatar.m_90846921()
        scene.sight -= avatar
        LobbyCompat.removeEntity(scene.level, avatar as Entity)
    }

    @JvmStatic
    fun noteReload(done: BooleanSupplier) {
        reloadDone = done
    }
    /**
     * No supplier means no reload is pending.
     */
    private fun reloading(): Boolean = reloadDone?.asBoolean == false
    /**
     * The order matters. An active swap always shows the scene. A pending reload or a hidden
     * session hides it. An embedded session shows it even with a world loaded; otherwise a loaded
     * world hides it. Failing all of those, it appears only behind lobby-capable screens or the
     * exact screen held in heldFor.
     */
    private fun shown(): Live? {
        val scene = live ?: return null
        val mc = Minecraft.m_20213497()
        if (swappedIn) return scene
        if (reloading()) return null
        val owned = session
        if (owned != null && !owned.visible) return null
        if (owned?.embedded == true) return scene
        if (mc.level != null) return null
        val screen = ClientPlatform.currentScreen()
        val swappable = screen is PolyPlusLobbyScreen
                || OneConfigUI.isOneConfigScreen(screen)
                || (screen as? ShellScreen)?.shell == ScreenShell.Lobby
                || (screen != null && screen === heldFor)
        return if (swappable) scene else null
    }

    /**
     * Only the call whose begin did the swap calls end, so a nested call leaves the outer swap in
     * place.
     */
    private inline fun <T> swapped(scene: Live, block: () -> T): T {
        val began = begin(scene)
        return try { block() } finally { if (began) end() }
    }

    private fun begin(scene: Live): Boolean {
        if (saved != null) return false

        val mc = Minecraft.m_20213497()

        LobbyEvents.swapIn(scene.level)

        // saved is assigned before any client field changes, so the end called in the catch block
        // can restore whatever was already replaced.
        val previous = Saved(
            scene.level,
            mc.level,
            mc.f_28396371,
            mc.gameMode,
            mc.cameraEntity,
            reach(mc),
        ).also { it.fancy = mc.f_58088711.f_76039125 }
        saved = previous

        try {
            mc.level = scene.level
            mc.f_28396371 = scene.rig
            mc.gameMode = scene.gameMode
            setReach(mc, 8)
            mc.f_58088711.f_76039125 = true
            mc.cameraEntity = scene.rig as Entity
            // The old value is stored in previous before it is zeroed, so end can put it back.
            previous.view = mc.f_58088711.f_33865429
            mc.f_58088711.f_33865429 = 0

            PictureModeCompat.swapIn()

            swappedIn = true
            return true
        } catch (error: Throwable) {
            end()
            throw error
        }
    }
}
