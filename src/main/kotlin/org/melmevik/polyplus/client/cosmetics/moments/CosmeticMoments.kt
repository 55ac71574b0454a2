/*
 * Starts cosmetic moment effects and keeps them on screen until they run out. play() passes to
 * start(), which looks up the cached cosmetic, or starts a throttled background load and returns
 * false if it is not cached yet. If the cosmetic is found, start() paints the scene, fires the
 * effect and then records an Attached or Detached entry that expires at a clock time. Every frame,
 * addRows() prunes expired entries and adds their scene rows, all sharing the one root buffer.
 * forEachModel() must run after addRows() in the same frame, because it only draws detached rows
 * stamped with the current frame.
 */
package org.melmevik.polyplus.client.cosmetics.moments

import kotlinx.coroutines.launch
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_742
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.render.CosmeticOrigin
import org.melmevik.polyplus.client.cosmetics.render.CosmeticScene
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.render.CustomColors
import org.melmevik.polyplus.client.cosmetics.render.EffectColors
import org.melmevik.polyplus.client.cosmetics.render.FirstPersonEffects
import org.melmevik.polyplus.client.cosmetics.render.FirstPersonView
import org.melmevik.polyplus.client.cosmetics.render.PaletteTextures
import org.melmevik.polyplus.client.cosmetics.render.hiddenSlotsFor
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.CosmeticClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays moment effects from cosmetic scenes.
 *
 * Attached: the moment follows the wearer's body while it can be placed, and falls back to where the
 * moment happened when the body is out of reach. It rides through the ordinary scene rows.
 *
 * Detached: the moment gets its own wearer key and stays where it happened until it runs out; its models
 * are handed out through [forEachModel].
 */
object CosmeticMoments : MomentEffects {

  /**
   * One detached event. Position, yaw and colours are fixed when it fires, and until is the expiry
   * time in clock seconds. row, frame, hidden and tracked are rewritten by addRows each frame and
   * read by forEachModel.
   */
  class Detached(
    val scene: CosmeticScene,
    val cosmeticId: Int,
    val slot: BodySlot,
    /** The scene wearer the effects fired for: a fresh one per event, see [detachedKey]. */
    val wearer: Long,
    val owner: Long,
    val local: Boolean,
    val onSelf: Boolean,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val until: Double,
    val colorway: Int,
    val custom: CustomColors?,
  ) {
    /** The row claimed this frame, or [ABSENT] */
    var row = ABSENT
    /**
     * Value of CosmeticWearers.frame when row was set; forEachModel skips entries whose stamp is
     * from an earlier frame.
     */
    var frame = -1
    /**
     * Set each frame to onSelf && ownEyes; hidden entries still get a row but are never drawn.
     */
    var hidden = false

    /** The wearer the row was lit by this frame; models resolve their slot against it */
    var tracked: CosmeticWearers.Wearer? = null
  }

  /**
   * Keeps the wearer's uuid so the body can be found again every frame, plus the event position to
   * fall back on.
   */
  private class Attached(
    val scene: CosmeticScene,
    val slot: BodySlot,
    val owner: Long,
    val uuid: UUID,
    val x: Double,
    val y: Double,
    val z: Double,
    val yaw: Float,
    val until: Double,
  )

  /**
   * Both lists are oldest first, because start() evicts index 0 once one holds MAX_DETACHED
   * entries.
   */
  private val detached = ArrayList<Detached>()
  private val attached = ArrayList<Attached>()
  /**
   * Scratch transform shared by every entry: fromWorld or FirstPersonEffects.place writes it, and
   * each row is added before the next entry overwrites it.
   */
  private val root = FloatArray(12)
  private var nonce = 0

  /**
   * Returns false only when the cosmetic was not cached yet.
   */
  override fun play(play: MomentPlay) = start(play)

  /**
   * Running loads and retry times are not touched.
   */
  internal fun clear() {
    detached.forEach { it.scene.forget(it.wearer) }
    detached.clear()
    attached.clear()
  }

  /**
   * Adds this frame's rows for every running moment, dropping the ones that have run out.
   */
  internal fun addRows() {
    // Runs before the empty check so attached moments get rows even with no detached ones.
    addAttachedRows()
    if (detached.isEmpty()) return
    val now = CosmeticWearers.clock
    val ownEyes = FirstPersonView.ownEyes()
    val it = detached.iterator()
    while (it.hasNext()) {
      val gone = it.next()
      // Strictly greater, so a moment is still shown at exactly its until time.
      if (now > gone.until) {
        it.remove()
        gone.scene.forget(gone.wearer)
        continue
      }
      // The squared camera distance goes to track() without a square root.
      val dx = gone.x - CosmeticOrigin.cameraX
      val dy = gone.y - CosmeticOrigin.cameraY
      val dz = gone.z - CosmeticOrigin.cameraZ
      // Entity id 0: a detached event has no body to follow.
      val wearer = CosmeticWearers.track(gone.wearer, 0, dx * dx + dy * dy + dz * dz, false)
      wearer.local = gone.local
      // detachedKey keys differ from the owner, so the row is tied back to the owning wearer.
      if (gone.wearer != gone.owner) wearer.follows = gone.owner
      gone.tracked = wearer
      gone.hidden = gone.onSelf && ownEyes
      wearer.firstPerson = gone.hidden
      CosmeticOrigin.fromWorld(root, gone.x, gone.y, gone.z, gone.yaw, PLAYER_SCALE)
      // Stored with the frame stamp below so forEachModel can find it this frame.
      gone.row = gone.scene.addBare(wearer, PlayerSignals.NEUTRAL, 0, root)
      gone.frame = CosmeticWearers.frame
    }
  }

  /**
   * Adds a row for every attached moment still running, placed on the wearer's body when it can be
   * placed and where the moment happened otherwise.
   */
  private fun addAttachedRows() {
    if (attached.isEmpty()) return
    val now = CosmeticWearers.clock
    val it = attached.iterator()
    while (it.hasNext()) {
      val moment = it.next()
      // A closed scene ends the moment early.
      if (now > moment.until || moment.scene.closed) {
        it.remove()
        continue
      }
      // Returns an entity id, ABSENT (-1) when the body cannot be reached, or HIDDEN (-2).
      var entityId = placeWearer(moment.uuid, moment.slot, root)
      // Skipped for this frame only; the entry stays and can show again before until.
      if (entityId == HIDDEN) continue
      // No row is added when claimRow returns true for the owner.
      if (moment.scene.claimRow(moment.owner)) continue
      if (entityId < 0) {
        // The body is out of reach: anchor it where the moment happened.
        entityId = 0
        CosmeticOrigin.fromWorld(root, moment.x, moment.y, moment.z, moment.yaw, PLAYER_SCALE)
      }
      // Adds root's elements 3, 7 and 11 to CosmeticOrigin's x, y and z, then subtracts the camera
      // position to get the squared distance.
      val dx = CosmeticOrigin.x + root[3] - CosmeticOrigin.cameraX
      val dy = CosmeticOrigin.y + root[7] - CosmeticOrigin.cameraY
      val dz = CosmeticOrigin.z + root[11] - CosmeticOrigin.cameraZ
      val wearer = CosmeticWearers.track(moment.owner, entityId, dx * dx + dy * dy + dz * dz, false)
      // Only the local wearer switches to first person.
      wearer.firstPerson = wearer.local && FirstPersonView.ownEyes()
      moment.scene.addBare(wearer, PlayerSignals.NEUTRAL, 0, root)
    }
  }

  /** Where the body is right now, [ABSENT] for "somewhere we cannot see from", [HIDDEN] for "nowhere we may draw". */
  private fun placeWearer(uuid: UUID, slot: BodySlot, out: FloatArray): Int {
    val mc = class_310.method_1551()
    // With no world or player, the config decides: if the slot is visible the result is ABSENT, so
    // the event position is used; if not, it is HIDDEN.
    val world = mc.field_1687 ?: return if (PolyPlusCosmeticsConfig.isVisible(slot, uuid)) ABSENT else HIDDEN
    val player = world.method_18470(uuid) ?: return if (PolyPlusCosmeticsConfig.isVisible(slot, uuid)) ABSENT else HIDDEN
    // If either check is true, the moment is hidden whatever the slot settings say.
    if (player.method_5767() || player.method_7325()) return HIDDEN
    // Uses the same hidden slots as the player's cosmetic render layer.
    val ebp = player as? class_742
    val hidden = ebp?.let { hiddenSlotsFor(it) }
    // The player's own hidden slots win when available; the config is asked only when
    // hiddenSlotsFor gives null or the cast fails.
    return if (if (hidden != null) slot in hidden else !PolyPlusCosmeticsConfig.isVisible(slot, uuid)) HIDDEN else {
      // Writes the body placement into out, then returns method_5628 as the entity id.
      FirstPersonEffects.place(player, FirstPersonEffects.partialTick(mc), out)
      player.method_5628()
    }
  }

  /**
   * Hands every row claimed this frame, with its texture, to [draw]. The scene conditions resolve against
   * the wearer the row was lit by.
   */
  internal fun forEachModel(draw: (Detached, class_2960) -> Unit) {
    if (detached.isEmpty()) return
    val it = detached.iterator()
    while (it.hasNext()) {
      val gone = it.next()
      // Drawn only if this frame claimed a row, the entry is not hidden and the scene has
      // something in it.
      if (gone.row < 0 || gone.frame != CosmeticWearers.frame || gone.hidden || gone.scene.isEmpty) continue
      val tracked = gone.tracked ?: continue
      if (!gone.scene.showsModel(tracked, gone.slot)) continue
      // Drawn with the colours captured for the event.
      val custom = gone.custom
      // A missing texture is skipped, and an unregistered one is not drawn yet.
      val texture = PaletteTextures.texture(gone.wearer, gone.cosmeticId, gone.colorway, custom?.slots, custom?.rgb) ?: continue
      if (RemoteTextures.isRegistered(texture)) draw(gone, texture)
    }
  }

  private fun start(play: MomentPlay): Boolean {
    val cosmetic = CosmeticAssetCache.getAttachedCosmetic(play.cosmeticId)
    if (cosmetic == null) {
      // The caller sees false; a later play after the load can succeed.
      load(play.cosmeticId)
      return false
    }
    val scene = cosmetic.scene
    // Scenes without effects finish at once, and nothing is recorded.
    if (!scene.hasEffects) return true

    val owner = CosmeticWearers.wearerId(play.wearer)

    val wearer = if (play.detached) detachedKey(scene, owner, play) else owner
    val colorway = EffectColors.colorway(play.cosmeticId, play.colorway)
    scene.paint(wearer, colorway, play.customColors)
    // Returning true here still counts as handled, so the caller does not retry.
    if (!scene.fireEffect(wearer, play.moment.effectName)) {
      // Nothing fired: drop the per-event wearer again.
      if (play.detached) scene.forget(wearer)
      return true
    }
    val now = CosmeticClock.seconds()
    scene.startClip(wearer, play.moment.effectName, now)
    // Example: momentSeconds 0.2 gives 0.5 (the minimum). null with clipSeconds 1.5 gives max(3,
    // 1.5) + 3.1 = 6.1.
    val span = scene.momentSeconds(play.moment.effectName)
      ?.let { maxOf(it, MIN_ROW_SECONDS) }
      ?: (maxOf(3f, scene.clipSeconds) + 3.1f)
    if (!play.detached) {
      // Only one attached moment is kept per scene and owner; a newer one replaces the older.
      attached.removeIf { it.scene === scene && it.owner == owner }
      // Attached moments use the same cap, dropping the oldest.
      if (attached.size >= MAX_DETACHED) attached.removeAt(0)
      CosmeticMoments.attached += Attached(scene, play.slot, owner, play.wearer, play.x, play.y, play.z, play.yaw, now + span)
      return true
    }
    if (detached.size >= MAX_DETACHED) detached.removeAt(0).let { it.scene.forget(it.wearer) }
    // Local when the wearer's account id matches the local player's uuid.
    val local = CosmeticCatalog.accountId(play.wearer) == ClientPlatform.localPlayerUuid()
    CosmeticMoments.detached += Detached(
      scene, play.cosmeticId, play.slot, wearer, owner, local,
      // The local player's own moments, kills aside, are hidden while seen through their own eyes.
      local && play.moment != Moment.Kill,
      play.x, play.y, play.z, play.yaw, now + span,
      scene.colorwayIndex(colorway),
      scene.custom(play.customColors),
    )
    return true
  }

  /**
   * Hands each detached event its own wearer key, seeded from the event itself, so events of the same
   * owner keep their effects apart.
   */
  private fun detachedKey(scene: CosmeticScene, owner: Long, play: MomentPlay): Long {
    // Wraps to 1 instead of overflowing, so values run from 1 to Int.MAX_VALUE.
    nonce = if (nonce == Int.MAX_VALUE) 1 else nonce + 1
    // The seed leaves out the nonce, so repeats of the same owner, moment and sequence share a
    // seed while each gets its own key.
    val seed = Renderer.eventWearer(owner, play.moment.ordinal, play.sequence)
    val key = Renderer.eventWearer(owner, play.moment.ordinal, play.sequence, nonce)
    scene.setSeedWearer(key, seed)
    return key
  }

  // Pack fetches are throttled per cosmetic: a short wait after a load, a longer one after a miss.
  private val loading = ConcurrentHashMap.newKeySet<Int>()
  private val retryAt = ConcurrentHashMap<Int, Long>()

  private fun load(cosmeticId: Int) {
    // Calls made before the retry time do nothing.
    retryAt[cosmeticId]?.let { if (System.currentTimeMillis() < it) return }
    if (loading.add(cosmeticId)) {
      PolyPlusClient.SCOPE.launch {
        try {
          val hit = CosmeticAssetCache.ensureCosmeticLoaded(cosmeticId)
          // A hit waits 2 s before the next try, a miss 30 s.
          retryAt[cosmeticId] = System.currentTimeMillis() + if (hit) INSTALL_MS else RETRY_MS
        } finally {
          // Cleared in finally so the id can load again even if the fetch throws.
          loading.remove(cosmeticId)
        }
      }
    }
  }

  /**
   * Scale handed to fromWorld when placing at an event position.
   */
  private const val PLAYER_SCALE = 0.9375f
  private const val MAX_DETACHED = 32
  private const val INSTALL_MS = 2_000L
  private const val RETRY_MS = 30_000L

  /**
   * Shortest time a moment with its own length stays up.
   */
  private const val MIN_ROW_SECONDS = 0.5f
  /**
   * Negative sentinels: ABSENT also marks an unclaimed row, and forEachModel treats any row below
   * 0 as none.
   */
  private const val ABSENT = -1
  private const val HIDDEN = -2
}
