/*
 * Tracks up to two server-sent bonuses per player, keyed by UUID in a concurrent map.
 * applySnapshot seeds or clears players in bulk, handle applies a single change and reports the
 * before and after lists to CosmeticEquips, and put enforces deduplication and the cap so a stored
 * list is never empty. Reads route through accountId, so the local player is looked up under its
 * account id rather than its in-game id.
 */
package org.melmevik.polyplus.client.cosmetics.sets

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_310
import org.melmevik.polyplus.client.cosmetics.render.CosmeticEquips
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The bonuses active right now for each player, as sent by the server rather than computed on the client.
 */
object BonusState {
    /** The most bonuses kept per player. */
    const val MAX_ACTIVE = 2

    /**
     * A missing key means no bonuses; because put never stores an empty list, hasBonuses can
     * simply test membership.
     */
    private val byPlayer = ConcurrentHashMap<UUID, List<BonusRef>>()

    /** Whether [player] has any active bonus. */
    fun hasBonuses(player: UUID): Boolean = byPlayer.containsKey(accountId(player))

    /** The active set for [player], or nothing. */
    fun effectsFor(player: UUID): List<BonusRef> = byPlayer[accountId(player)].orEmpty()

    /** Every bonus active on any tracked player. */
    fun activeRefs(): Set<BonusRef> = byPlayer.values.flatMapTo(HashSet()) { it }

    /** Seeds the tracker from a snapshot; listed players without bonuses are cleared. */
    internal fun applySnapshot(players: Collection<String>, bonuses: Map<String, List<BonusRef>>) {
        // Players listed without an entry get an empty list, which put turns into a removal; ids
        // that fail to parse are skipped.
        for (uuid in (players + bonuses.keys)) {
            parse(uuid)?.let { put(it, bonuses[uuid].orEmpty()) }
        }
    }

    /** Applies a change. Returns whether any bonus the player had was dropped. */
    internal fun handle(packet: ClientboundPacket.PlayerBonusesChanged): Boolean {
        // A malformed id changes nothing and notifies no one.
        val uuid = parse(packet.player) ?: return false
        val before = byPlayer[uuid].orEmpty()

        put(uuid, packet.bonuses)
        // Read back rather than taken from the packet, since put may have deduplicated or trimmed
        // it.
        val after = byPlayer[uuid].orEmpty()

        // One call for added and removed bonuses alike.
        CosmeticEquips.bonusesChanged(uuid, before, after)
        // Before [A, B] and after [B] reports true; before [A] and after [A, C] reports false.
        return dropped(before, after)
    }

    /** Whether any of [before] was lost going to [after]. */
    internal fun dropped(before: List<BonusRef>, after: List<BonusRef>): Boolean = before.any { it !in after }

    /**
     * Removes by the given UUID directly, without mapping through accountId.
     */
    internal fun forget(player: UUID) {
        byPlayer.remove(player)
    }

    internal fun reset() = byPlayer.clear()

    private fun put(player: UUID, bonuses: List<BonusRef>) {
        // Never trust the list to be clean: drop duplicate ids and keep at most [MAX_ACTIVE].
        val kept = bonuses.distinctBy { it.id }.take(MAX_ACTIVE)
        // Three refs with ids 1, 1, 2 keep the first id 1 and the id 2.
        if (kept.isEmpty()) byPlayer.remove(player) else byPlayer[player] = kept
    }

    private fun parse(uuid: String): UUID? = runCatching { UUID.fromString(uuid) }.getOrNull()

    /** Maps the local player's in-game id to the account id the tracker is keyed on. */
    internal fun accountId(uuid: UUID): UUID {
        // When method_1551().field_1724 is null, the id is returned unchanged.
        val player = class_310.method_1551().field_1724 ?: return uuid
        return if (uuid == player.method_5667()) ClientPlatform.localPlayerUuid() else uuid
    }
}
