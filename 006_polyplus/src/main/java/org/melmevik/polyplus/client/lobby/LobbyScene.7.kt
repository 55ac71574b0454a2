package org.melmevik.polyplus.client.lobby

import java.util.function.BooleanSupplier
import kotlin.math.abs
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.util.Mth
import net.minecraft.world.phys.Vec3
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.compat.PictureModeCompat
import org.melmevik.polyplus.mixin.client.access.CameraAccessor
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor

/**
 * The lobby scene: a client-side level of lobby avatars, swapped into the client while it renders.
 */
object LobbyScene {

    @Volatile private var labels: List<Label> = emptyList()
    private var live: Live? = null

    /** The session the scene is shown for; its visibility and embedding gate [shown]. */
    private var session: LobbySession? = null

    /** What the current swap replaced (world, player, mode, camera, reach, view), null when not swapped. */
    private var saved: Saved? = null
    /** True while the client is swapped to the scene. */
    @Volatile private var swappedIn = false

    /** The selected avatar, re-found by name on [rewind]. */
    private var selected: LobbyAvatar? = null

    /** A screen the scene stays shown beneath. */
    private var heldFor: Any? = null

    /** The frame driven from outside, null when the scene runs on its own. */
    @Volatile private var driven: Driven? = null
    /** The name of the label under the cursor. */
    private var hoveredTag: String? = null

    /** The label the cursor last left; it keeps the focus until 1.4s after [leftAt]. */
    private var leftTag: String? = null
    /** When [leftTag] was left, in frame seconds. */
    private var leftAt = 0.0

    /** Reports whether the last noted reload has finished; null before any reload. */
    @Volatile private var reloadDone: BooleanSupplier? = null

    /**
     * Rebuilds the cast as it stands at [target] and replans the entrance.
     * The cast member the view follows is re-found by name.
     */
    private fun rewind(mc: Minecraft, s: Live, frame: Driven, target: Long) {
        val pick = selected
        // The name is taken before the cast is rebuilt, since the rebuilt avatars are new objects.
        val followName = pick?.displayName
        s.avatars.forEach { LobbyCompat.removeEntity(s.level, it) }
        // The local avatar's pet goes with it.
        if (!embedded) s.avatars.firstOrNull { it.isLocal }?.let { PetManager.despawn(it.uuid) }
        s.avatars.clear()
        s.worn.clear()
        s.sight.clear()
        s.avatars.addAll(castAvatars(mc, s.level, s.listener, s.stage, due(frame.cast, s.joined, 0L, target)))
        // Ids handed out later by arrive() continue from here.
        s.nextAvatarId = 1347174746 + s.avatars.size
        s.simTick = 0L
        LobbyEntrance.plan(s.level, s.avatars.filterNot { it.spectral }, s.avatars) { restingView(mc, s.stage, it) }
        // Null when no avatar of that name remains.
        selected = followName?.let { name -> s.avatars.firstOrNull { it.displayName == name } }
        LOBBY_LOGGER.debug("Lobby rewound to {}s", frame.elapsed)
    }

    /**
     * Tracks which label the cursor is over in [frame]: hovering a label focuses it, and a label the
     * cursor left loses the focus 1.4s later unless it is hovered again.
     */
    private fun hover(frame: Driven) {
        val time = frame.elapsed
        val under = labels.firstOrNull { under(it, frame) }?.name
        val previous = hoveredTag
        if (under != previous) {
            hoveredTag = under
            // The label just left starts its 1.4s grace.
            previous?.let { leftTag = it; leftAt = time }
            under?.let {
                // Hovering it again cancels the pending drop.
                if (it == leftTag) leftTag = null
                focus(it)
            }
        }
        val left = leftTag ?: return
        if (time - leftAt < 1.4) return
        leftTag = null
        // Another label may have taken the focus meanwhile; that one is kept.
        if (focused == left) focus(null)
    }

    /** True while the cursor in [frame] is over [label]'s name tag; label coordinates are in [-1,1]. */
    private fun under(label: Label, frame: Driven): Boolean {
        // Maps [-1,1] to [0,1], flipping y so it grows downward like the mouse.
        val x = (label.x + 1.0) * 0.5
        val y = (1.0 - label.y) * 0.5
        // For "Steve" this is 0.030 + 5 × 0.013 = 0.095, or 0.135 for the local avatar.
        val w = 0.030 + label.name.length * 0.013 + if (label.isLocal) 0.040 else 0.0
        val h = 0.045
        // Horizontal distance is scaled by aspect. The tag spans h above the anchor, from y - h up
        // to y.
        return abs(x - frame.mouseX) * frame.aspect <= w / 2.0 && frame.mouseY in (y - h)..y
    }

    /**
     * Enters the [friends] not yet in the scene on the free [rests], one friend per slot, and returns
     * the freshly entered avatars.
     */
    private fun arrive(s: Live, friends: List<LobbyFriend>, rests: List<LobbySlot>): List<LobbyAvatar> {
        // Slots are matched by identity.
        val free = rests.filter { rest -> s.avatars.none { it.rest === rest } }
        val fresh = friends.filter { friend -> s.avatars.none { it.uuid == friend.uuid } }
        // zip stops at the shorter list: friends beyond the free slots are not entered this time,
        // and extra slots stay free.
        return fresh.zip(free).map { (friend, rest) ->
            val avatar = friendAvatar(s.level, friend, rest)
            enter(s.level, s.listener, avatar, s.nextAvatarId++)
            s.avatars += avatar
            friend.whereabouts?.let { avatar.conjure(it) }
            avatar
        }
    }

    /** Removes [avatar] from the scene, clearing the focus if it was selected. */
    private fun leave(s: Live, avatar: LobbyAvatar) {
        // Focus is cleared while the avatar is still in the scene.
        if (selected === avatar) clearFocus()
        s.avatars -= avatar
        s.worn -= avatar.uuid
        s.sight -= avatar
        LobbyCompat.removeEntity(s.level, avatar)
    }

    /** Notes a pending reload; [done] reports when it has finished. */
    @JvmStatic
    fun noteReload(done: BooleanSupplier) { reloadDone = done }

    /** True while a noted reload has not finished. */
    private fun reloading(): Boolean {
        val wait = reloadDone ?: return false
        if (!wait.getAsBoolean()) return true
        return false
    }

    /** The live scene if it should be shown now, else null. */
    private fun shown(): Live? {
        val cur = live ?: return null
        val mc = Minecraft.getInstance()
        // Keep the scene while it is swapped in.
        if (swappedIn) return cur
        if (reloading()) return null
        val active = session
        if (active != null && !active.visible) return null
        // An embedded session shows regardless of the client's level and screen.
        if (active?.embedded != true) {
            if (mc.level != null) return null
            // Otherwise only beneath the lobby's own screens or the held one.
            val top = ClientPlatform.currentScreen()
            val coveredByGameplay =
                top !is PolyPlusLobbyScreen &&
                    top !is OneConfigUIScreen &&
                    !(top is ShellScreen && top.shell == ScreenShell.Lobby) &&
                    (top == null || top !== heldFor)
            if (coveredByGameplay) return null
        }
        return cur
    }

    /**
     * Runs [block] with the client swapped to [s]'s level, player and camera, restoring them after.
     * A nested call leaves the outer swap in place.
     */
    private inline fun <T> swapped(s: Live, block: () -> T): T {
        val installed = begin(s)
        try {
            return block()
        } finally {
            if (installed) end()
        }
    }

    /** Swaps the client to [s], saving what it replaces; false when a swap is already in place. */
    private fun begin(s: Live): Boolean {
        // A nested swap returns false so its swapped() call does not end the outer one.
        if (saved != null) return false
        val mc = Minecraft.getInstance()
        LobbyEvents.swapIn(s.level)
        // The snapshot is stored before anything is changed, so end() can undo a swap that fails
        // partway.
        val snapshot = Saved(s.level, mc.level, mc.player, mc.gameMode, mc.cameraEntity, reach(mc))
        saved = snapshot
        try {
            // Use the scene's own particle engine when it has one.
            s.particles?.let {
                // The client's engine is saved only when replaced; end() puts it back only in that
                // case.
                snapshot.particles = mc.particleEngine
                (mc as MinecraftAccessor).`polyplus$setParticleEngine`(it)
            }
            mc.level = s.level
            mc.player = s.rig
            mc.gameMode = s.gameMode
            setReach(mc, 8)
            mc.setCameraEntity(s.rig)
            // The scene is viewed in first person.
            snapshot.view = mc.options.cameraType
            mc.options.cameraType = CameraType.FIRST_PERSON
            // Seat the camera at the rig's eye height directly, so it does not ease in from the previous entity's.
            if (!embedded) {
                val cam = LobbyCompat.camera(mc.gameRenderer) as CameraAccessor
                cam.`polyplus$setEyeHeight`(s.rig.eyeHeight)
                cam.`polyplus$setEyeHeightOld`(s.rig.eyeHeight)
            }
            PictureModeCompat.swapIn()
            swappedIn = true
            return true
        } catch (throwable: Throwable) {
            // Restores whatever was already swapped, then rethrows.
            end()
            throw throwable
        }
    }

    /** Restores what [begin] saved. */
    private fun end() {
        val snapshot = saved ?: return
        // Cleared first so a failure while restoring cannot leave a stale snapshot that blocks the
        // next begin().
        saved = null
        val mc = Minecraft.getInstance()
        try {
            mc.level = snapshot.level
            mc.player = snapshot.player
            mc.gameMode = snapshot.gameMode
            try {
                setReach(mc, snapshot.reach)
                snapshot.particles?.let { (mc as MinecraftAccessor).`polyplus$setParticleEngine`(it) }
            } finally {
                // In a finally so the camera type and entity come back even if restoring reach or
                // particles throws.
                snapshot.view?.let { mc.options.cameraType = it }
                mc.setCameraEntity(snapshot.camera)
            }
        } finally {
            PictureModeCompat.swapOut()
            swappedIn = false
            LobbyEvents.swapOut(snapshot.scene)
        }
    }

    /** True when the scene runs on its own and reduced motion is on. */
    private fun still(): Boolean = driven == null && Motion.reduced

    /**
     * The camera's resting view of [stage] at [time] seconds: it cranes in over the first five
     * seconds, or starts at rest when [still].
     */
    private fun restingView(mc: Minecraft, stage: LobbyStage, time: Double): LobbyEntrance.View {
        // crane runs from 1 at 0s down to 0 at 5s, and eased = 1 - crane³ runs from 0 to 1. At
        // 2.5s crane is 0.5 and eased is 0.875, so the camera is seven eighths of the way to its
        // resting pose. When still, eased is 1 from the start.
        val crane = if (still()) 0.0 else 1.0 - (time / 5.0).coerceIn(0.0, 1.0)
        val eased = 1.0 - crane * crane * crane
        val distance = Mth.lerp(eased, stage.craneDistance, stage.distance)
        val pitch = Mth.lerp(eased, stage.cranePitch, stage.pitch)
        val yaw = stage.yaw + Mth.lerp(eased, stage.craneOrbit, 0.0)
        val aspect = viewAspect(mc)
        // This is built at the origin only to get the look direction; the camera then sits
        // distance back from stage.aim along it.
        val look = LobbyEntrance.view(Vec3(0.0, 0.0, 0.0), yaw, pitch, 34.0f, aspect).look
        return LobbyEntrance.view(stage.aim.subtract(look.scale(distance)), yaw, pitch, 34.0f, aspect)
    }
}
