/*
 * Runs the collection pass for player cosmetics and works out which body slots must be skipped.
 * collectCosmetics mirrors the draw layer's try-on scoping. collectGrouped then builds the same
 * inputs as the draw path but hands them to CosmeticRenderer.collect, with no pose stack or light.
 * Two hiddenSlotsFor overloads share the same visibility rules: one scans every slot into a new
 * set, while the other checks only occupied slots through slotHidden and reuses scratchHidden, so
 * its result holds only until the next call.
 */
@file:JvmName("CosmeticRenderLayerKt")

package org.melmevik.polyplus.client.cosmetics.render

import java.util.EnumSet
import java.util.UUID

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06682593
import net.minecraft.unmapped.C_23527099
import net.minecraft.unmapped.C_42232651

import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CapeResolver
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.cosmetics.sets.BonusEffects
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.render.PlayerRenderContext
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Copied to an array once at load, so the per-call slot loop in hiddenSlotsFor walks a fixed
 * array.
 */
private val BODY_SLOTS: Array<BodySlot> = BodySlot.entries.toTypedArray()

/**
 * Reused set returned by the equipment-aware [hiddenSlotsFor] overload; it is cleared on every call, so callers
 * must read it before the next one.
 */
private val scratchHidden: EnumSet<BodySlot> = EnumSet.noneOf(BodySlot::class.java)

/**
 * Arguments passed to m_37372558 in the boots and hat checks; a non-null result counts as the
 * piece being present.
 */
private const val FEET = 0

private const val CHEST = 2

private const val HEAD = 3

/**
 * Whether [player] has anything for [CosmeticRenderer] to draw: an equipped cosmetic, or an active bonus effect.
 */
fun collectsCosmetics(player: C_23527099): Boolean {
    val equipment = (player as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`()
    // Uses the same test as the early return in collectGrouped, so true here means collection will
    // get past that return.
    return equipment.equipped().isNotEmpty() || BonusEffects.active(player.m_90846921(), false)
}

/**
 * The collection pass: hands [player]'s cosmetics to [CosmeticRenderer.collect] instead of drawing them.
 */
fun collectCosmetics(player: C_23527099, model: C_06682593, walkAnimationSpeed: Float, tickDelta: Float, bob: Float) {
    // A lobby try-on preview is scoped around the collection and the previous scope restored afterwards.
    val tryOn = PreviewTryOn.lobbyTryOn(player)
    // Saving both fields and restoring them in finally keeps an outer scope, or the absence of
    // one, intact even if collection throws.
    if (tryOn != null) {
        val prev = PreviewTryOn.scoped
        val prevThread = PreviewTryOn.scopeThread
        PreviewTryOn.scopeThread = Thread.currentThread()
        PreviewTryOn.scoped = tryOn
        try { collectGrouped(player, model, walkAnimationSpeed, tickDelta, bob) } finally {
            PreviewTryOn.scoped = prev
            PreviewTryOn.scopeThread = prevThread
        }
        return
    }
    collectGrouped(player, model, walkAnimationSpeed, tickDelta, bob)
}

private fun collectGrouped(player: C_23527099, model: C_06682593, walkAnimationSpeed: Float, tickDelta: Float, bob: Float) {
    // The wearer is marked as seen even when there is nothing to collect.
    val equipment = (player as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`()
    val wearerId = CosmeticWearers.wearerId(player.m_90846921())
    CosmeticEquips.seen(wearerId)
    if (equipment.equipped().isEmpty() && !BonusEffects.active(player.m_90846921(), false)) return

    val renderContext = PlayerRenderContext.from(player, tickDelta, walkAnimationSpeed, bob)
    // Squared distance, computed as in the draw layer; an offset of (1, 2, 2) gives 9.
    val d = Minecraft.m_20213497().m_64046137().let { c ->
        val dx = player.f_78826675 - c.f_38088493
        val dy = player.f_31030949 - c.f_85335818
        val dz = player.f_97691941 - c.f_51446732
        dx * dx + dy * dy + dz * dz
    }

    // Unlike the draw path, no pose stack, light or trailing flag is passed. The shared scratch
    // set from hiddenSlotsFor is used within this call, before anything can clear it.
    CosmeticRenderer.collect(
        renderContext, model, equipment,
        CosmeticCatalog.getParticleColor(player.m_90846921()), player.m_37372558(2) != null,
        hiddenSlotsFor(player, equipment), wearerId,
        (player as C_42232651).m_27036738(), d,
    )
}

/**
 * The slots to skip for [player]: those hidden in the config, the hat and boots slots when the matching armour is
 * worn and the option is on, and the cape when [CapeResolver.hidesPolyPlusCape] says so. Returns a fresh set.
 */
fun hiddenSlotsFor(player: C_23527099): Set<BodySlot> {
    // A LinkedHashSet keeps the config-hidden slots first in enum order and ignores duplicates
    // from the later rules, so a Hat hidden both by config and by a helmet appears once.
    val out = LinkedHashSet<BodySlot>()
    for (s in BodySlot.entries) if (!PolyPlusCosmeticsConfig.isVisible(s, player.m_90846921())) out += s
    if (PolyPlusCosmeticsConfig.hideHeadCosmeticsWithHelmet && player.m_37372558(HEAD) != null) out += BodySlot.Hat
    if (PolyPlusCosmeticsConfig.hideFeetCosmeticsWithBoots && player.m_37372558(FEET) != null) out += BodySlot.Boots
    if (CapeResolver.hidesPolyPlusCape(player)) out += BodySlot.Cape
    return out
}

/**
 * [hiddenSlotsFor] for callers that already hold [player]'s [CosmeticEquipment]. Only checks slots that carry a
 * cosmetic, plus [BonusEffects.SLOT], and returns the shared [scratchHidden] set.
 */
internal fun hiddenSlotsFor(player: C_23527099?, equipment: CosmeticEquipment): Set<BodySlot> {
    val hidden = scratchHidden
    hidden.clear()
    // A preview wearer with no player behind it hides nothing.
    if (player == null) return hidden
    val uuid = player.m_90846921()
    for (s in BODY_SLOTS) {
        // Empty slots are skipped unless they are BonusEffects.SLOT, which is always checked. With
        // only a Hat equipped and a helmet worn under the option, the result is {Hat}, plus
        // BonusEffects.SLOT if that slot is hidden, even when the config hides other empty slots.
        if ((s != BonusEffects.SLOT) && (equipment.get(s) == null)) continue
        if (slotHidden(player, uuid, s)) hidden += s
    }
    return hidden
}

/** Whether a single slot [s] is hidden for [player]. */
private fun slotHidden(player: C_23527099, uuid: UUID, s: BodySlot): Boolean = when {
    // Config visibility is tested first, so a slot hidden there stays hidden whatever the armour
    // options say. Only Hat, Boots and Cape have a second rule; every other visible slot stays
    // shown.
    !PolyPlusCosmeticsConfig.isVisible(s, uuid) -> true
    (s == BodySlot.Hat) -> PolyPlusCosmeticsConfig.hideHeadCosmeticsWithHelmet && player.m_37372558(HEAD) != null
    (s == BodySlot.Boots) -> PolyPlusCosmeticsConfig.hideFeetCosmeticsWithBoots && player.m_37372558(FEET) != null
    (s == BodySlot.Cape) -> CapeResolver.hidesPolyPlusCape(player)
    else -> false
}

/** The player a render state was extracted from: the level's entity of that [id], when it is a player. */
internal fun playerFor(id: Int): C_23527099? = Minecraft.getInstance().level?.getEntity(id) as? C_23527099

/** The cosmetics [player] wears, or null without a player. */
internal fun cosmeticEquipmentOf(player: C_23527099?): CosmeticEquipment? =
    (player as? PlayerCosmeticsAccess)?.`polyplus$cosmeticEquipment`()

/**
 * The particle colour of the wearer in render state [id]: a preview wearer shows the local player's
 * (the wardrobe previews the local player's picks), any other the colour of [player] (as the collection pass).
 */
internal fun resolveParticleColor(id: Int, isPreviewWearer: Boolean, player: C_23527099?): Int? =
    CosmeticCatalog.getParticleColor(if (isPreviewWearer) ClientPlatform.localPlayerUuid() else player?.m_90846921())

/** Whether [player] wears a chestplate (backpacks are pushed outwards over it), as the collection pass reads it. */
internal fun resolveChestplateEquipped(player: C_23527099?): Boolean = player?.m_37372558(CHEST) != null
