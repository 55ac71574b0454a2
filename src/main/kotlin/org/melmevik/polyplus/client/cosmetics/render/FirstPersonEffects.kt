/*
 * Adds the effect layers of the local player's visible cosmetics, body slots first and then bonus
 * effects, to the first-person batch. The wearer is tracked, its signal events sampled and the
 * shared root origin placed lazily on the first cosmetic that has effects. Every later cosmetic
 * reuses them, and if none qualify, nothing is tracked.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_1657
import net.minecraft.class_310
import net.minecraft.class_3532
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.cosmetics.sets.BonusEffects
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.network.http.responses.BodySlot

/** The player's own cosmetic effects layered over the first-person hands. */
object FirstPersonEffects {
    private const val PLAYER_SCALE = 15f / 16f

    /**
     * Reused render origin, filled by place at most once per add call.
     */
    private val root = FloatArray(12)

    /**
     * Cached once, since values() returns a fresh array on each call.
     */
    private val BODY_SLOTS = BodySlot.values()

    /** Adds the worn cosmetics' effects to the batch being built for the first-person frame. */
    fun add() {
        val mc = class_310.method_1551()
        val player = mc.field_1724 ?: return
        val uuid = player.method_5667()
        val id = CosmeticWearers.wearerId(uuid)
        // A wearer already tracked this frame has its effects added elsewhere.
        if (CosmeticWearers.trackedThisFrame(id)) return
        // Runs before the checks below, so it happens even when the method_5767 or method_7325
        // check returns early.
        CosmeticEquips.seen(id)
        if (player.method_5767() || player.method_7325()) return
        val equipment = (player as? PlayerCosmeticsAccess)?.`polyplus$cosmeticEquipment`() ?: return
        var wearer: CosmeticWearers.Wearer? = null
        var events = 0
        val partialTick = partialTick(mc)
        val signals = PlayerSignals.sample(player, partialTick)
        val bonuses = BonusEffects.forPlayer(uuid)
        // One index walks both lists: with n body slots and two bonuses, indices n and n+1 map to
        // bonuses[0] and bonuses[1].
        for (index in 0..<BODY_SLOTS.size + bonuses.size) {
            val bonus = if (index >= BODY_SLOTS.size) bonuses[index - BODY_SLOTS.size] else null
            // For a bonus index the bonus is non-null, so BODY_SLOTS is never indexed past its
            // end.
            val cosmetic = bonus?.cosmetic ?: equipment.get(BODY_SLOTS[index])?.cosmetic ?: continue
            if (!cosmetic.scene.hasEffects) continue
            // A hidden slot draws nothing, so its effects are skipped too.
            if (!PolyPlusCosmeticsConfig.isVisible(cosmetic.slot, uuid)) continue
            val tracked = wearer ?: run {
                val w = CosmeticWearers.track(id, entityId(player), 0.0, false)
                w.firstPerson = true
                events = signals.events(0)
                place(player, partialTick, root)
                wearer = w
                w
            }
            EffectColors.sync(cosmetic, id, uuid)
            // Bonus effects keep their own equip state, apart from the worn slots.
            val equip = if (bonus == null) CosmeticEquips.events(tracked, cosmetic)
            else CosmeticEquips.bonusEvents(tracked, uuid, bonus)
            // The sampled events and this cosmetic's equip events are combined with a bitwise or.
            cosmetic.scene.addBare(tracked, signals, events or equip, root)
        }
    }

    /** The frame's partial tick. */
    fun partialTick(mc: class_310): Float = mc.method_61966().method_60637(false)

    /** The player's entity id. */
    private fun entityId(player: class_1657): Int = player.method_5628()

    /**
     * Fills [out] with the player's render origin: its interpolated position at [partialTick],
     * rotated by its smoothed body yaw.
     */
    fun place(player: class_1657, partialTick: Float, out: FloatArray) {
        val position = player.method_30950(partialTick)
        val yaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283)
        CosmeticOrigin.fromWorld(out, position.field_1352, position.field_1351, position.field_1350, yaw, PLAYER_SCALE)
    }
}
