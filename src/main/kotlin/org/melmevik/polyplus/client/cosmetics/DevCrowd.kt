/*
 * Spawns a grid of client-side dummy players around the local player and feeds each one through
 * the same cosmetic, emote, nameplate and pet state that real remote users go through. spawn
 * builds a Pool from the loaded dev bundles, lays out cells, creates each dummy, then records it
 * in members and ids. A tick handler sways every member, and an unload handler drops their remote
 * state. clear and the unload handler both go through forget, so whatever spawn sets is undone in
 * one place.
 */
package org.melmevik.polyplus.client.cosmetics

import com.mojang.authlib.GameProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_745
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.nameplate.NameplateWearers
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.events.WebSocketMessage

/**
 * A crowd of fake PolyPlus wearers standing around the player, dressed from the loaded dev bundles.
 *
 * Every member is served by the real client pipeline: the PolyPlus user flag, remote equips and
 * remote emotes posted as websocket messages.
 */
object DevCrowd {
    const val MAX = 256

    /**
     * Insertion-ordered, so sway and clear visit members in spawn order; keys always match ids
     * once a spawn finishes.
     */
    internal val members = LinkedHashMap<UUID, Member>()

    fun isMember(uuid: UUID): Boolean = uuid in ids

    /**
     * A concurrent copy of the member UUIDs, so isMember can be answered without reading members.
     */
    internal val ids: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    /**
     * Guards register so the tick and unload handlers are added at most once for the object's
     * lifetime.
     */
    private var registered = false
    private var ticks = 0L

    /** Members get entity ids at and above this base. */
    private const val ID_BASE = 0x50435244

    /** Horizontal distance between neighbours, in blocks. */
    private const val SPACING = 2.5

    /** Side-to-side idle sway range, in degrees, and its per-tick speed. */
    private const val SWAY_DEGREES = 30.0
    private const val SWAY_SPEED = 0.04

    /** Unless a single bundle is picked, every Nth member emotes. */
    private const val EMOTE_EVERY = 4

    /** "random" wears each slot with this probability. */
    private const val RANDOM_CHANCE = 0.65

    private const val RADIANS_TO_DEGREES = 57.29577951308232

    /**
     * Totals reported after a spawn: dummies placed, slot entries worn summed over all members,
     * and members that started an emote.
     */
    class Spawned(val players: Int, val worn: Int, val emoting: Int)

    /**
     * Stand [count] members on a grid around the player, facing them. [pick] chooses the cosmetics
     * they wear: [ALL], [RANDOM], a loaded bundle name, or the prefix of one.
     */
    fun spawn(count: Int, pick: String): Result<Spawned> = runCatching {
        /**
         * runCatching turns each error(...) below into a failed Result instead of a thrown
         * exception.
         */
        val client = class_310.method_1551()
        val level = client.field_1687 ?: error("Join a world first.")
        val self = client.field_1724 ?: error("Join a world first.")
        val pool = pool(pick)
        if (pool.slots.isEmpty() && pool.emotes.isEmpty()) {
            error(
                if (pick == ALL || pick == RANDOM) "Load some dev bundles first with /polyplus dev load all."
                else "No loaded dev bundle is called $pick or starts with it. Load it with /polyplus dev load first.",
            )
        }
        /**
         * Clearing first matters because UUIDs are derived from the index alone, so a new crowd
         * reuses the old crowd's UUIDs.
         */
        register()
        clear()

        var worn = 0
        var emoting = 0
        // Yaw aims each body at the player's position.
        val origin = class_243(self.method_23317(), self.method_23318(), self.method_23321())
        for ((index, cell) in cells(count).withIndex()) {
            // The UUID is fixed per index, so "Crowd001" always has the same UUID across spawns.
            val uuid = UUID.nameUUIDFromBytes("polyplus-dev-crowd-$index".toByteArray())
            val dummy = class_745(level, GameProfile(uuid, "Crowd%03d".format(index + 1)))
            val position = class_243(origin.field_1352 + cell.first * SPACING, origin.field_1351, origin.field_1350 + cell.second * SPACING)
            // The member-to-player offset gives the yaw. A member at cell (1,0) sits 2.5 blocks
            // east: x offset -2.5, z offset 0, so atan2(2.5, 0) = 90 degrees.
            val yaw = (atan2(-(origin.field_1352 - position.field_1352), origin.field_1350 - position.field_1350) * RADIANS_TO_DEGREES).toFloat()
            // Each member gets a distinct entity id, offset from ID_BASE by its index.
            dummy.method_5838(ID_BASE + index)
            LobbyCompat.snapEntity(dummy, position, yaw)
            dummy.field_6241 = yaw
            dummy.field_6283 = yaw
            level.method_53875(dummy)

            ids.add(uuid)
            val outfit = pool.outfit(index, pick)
            worn += outfit.size
            // Mark the member as a PolyPlus user before applying its outfit.
            CosmeticCatalog.setPolyPlusUser(uuid, true)
            CosmeticCatalog.applyRemoteEquipped(uuid, outfit)
            val emote = pool.emote(index)
            if (emote != null) {
                emoting++
                // Posted as a websocket message, the same way a server packet arrives.
                EventManager.post(
                    WebSocketMessage(ClientboundPacket.PlayerEmoteStarted(uuid.toString(), emote)),
                )
            }
            // A phase of 0.7 per index staggers the sway, so neighbours do not turn in step.
            members[uuid] = Member(dummy, yaw, phase = index * 0.7, emoteId = emote)
        }
        Spawned(players = members.size, worn = worn, emoting = emoting)
    }

    /** Remove every member and undo everything it set on the live pipeline. Returns the count. */
    fun clear(): Int {
        // The count is taken before the map is emptied, so the return value is the number of
        // members removed.
        val removed = members.size
        val level = class_310.method_1551().field_1687
        for ((uuid, member) in members) {
            forget(uuid, member)
            // With no level loaded, only the remote state is undone and the entities are left
            // alone.
            if (level != null) LobbyCompat.removeEntity(level, member.player)
        }
        members.clear()
        ids.clear()
        return removed
    }

    /**
     * One spawned dummy: its entity, the yaw facing the player that sway oscillates around, its
     * sway phase offset, and the emote it started, or null if it has none.
     */
    internal class Member(val player: class_745, val baseYaw: Float, val phase: Double, val emoteId: Int?)

    /** Stops the member's emote and drops its cosmetics, nameplate and pet. */
    internal fun forget(uuid: UUID, member: Member) {
        /**
         * The stop is posted only when an emote was started, mirroring the start in spawn.
         */
        if (member.emoteId != null) EventManager.post(WebSocketMessage(ClientboundPacket.PlayerEmoteStopped(uuid.toString())))
        CosmeticCatalog.removeRemote(uuid)
        NameplateWearers.forget(uuid)
        PetManager.despawn(uuid)
    }

    private fun register() {
        if (registered) return
        registered = true
        eventHandler { _: TickEvent.End -> sway() }.register()
        // On world unload the entities are already gone; only the remote state is undone.
        eventHandler { _: WorldEvent.Unload ->
            for ((uuid, member) in members) forget(uuid, member)
            members.clear()
            ids.clear()
        }.register()
    }

    /** Turns every member a little from side to side each tick. */
    internal fun sway() {
        if (members.isEmpty()) return
        // The counter only advances while members exist. A fresh crowd resumes the sine wherever
        // the last crowd left off.
        ticks++
        for (member in members.values) {
            // The yaw swings up to 30 degrees either side of baseYaw. At 0.04 rad per tick, one
            // full sway takes about 157 ticks.
            val yaw = member.baseYaw + (SWAY_DEGREES * sin(ticks * SWAY_SPEED + member.phase)).toFloat()
            val dummy = member.player
            dummy.method_36456(yaw)
            dummy.field_6283 = yaw
            dummy.field_6241 = yaw
        }
    }

    /**
     * Grid positions around the centre, nearest first, skipping the centre itself (that is where
     * the player stands).
     */
    private fun cells(count: Int): List<Pair<Int, Int>> {
        // Sizes the square grid so it always holds at least count cells. For count 8: sqrt(9)=3,
        // /2=1.5, ceil gives 2, plus 1 gives radius 3, which is a 7x7 grid of 48 cells once the
        // centre is skipped.
        val radius = ceil(sqrt(count + 1.0) / 2.0).toInt() + 1
        return buildList {
            for (x in -radius..radius) for (z in -radius..radius) if (x != 0 || z != 0) add(x to z)
        }.sortedWith(compareBy({ it.first * it.first + it.second * it.second }, { it.first }, { it.second }))
            .take(count)
    }

    /**
     * Holds the chosen bundle ids per body slot and the emote ids. single is true only when the
     * pick named a loaded bundle exactly.
     */
    private class Pool(val slots: Map<BodySlot, List<Int>>, val emotes: List<Int>, val single: Boolean) {
        /** Anything but [RANDOM] cycles each slot's bundles across the crowd; [RANDOM] rolls each slot per member. */
        fun outfit(index: Int, pick: String): Map<BodySlot, Int> {
            // Adding the slot ordinal shifts each slot's cycle. Index 3 with slot ordinal 1 over
            // two ids picks ids[(3+1)%2] = ids[0].
            if (pick != RANDOM) return slots.mapValues { (slot, ids) -> ids[(index + slot.ordinal) % ids.size] }
            // The seed depends only on the index, so each member rolls the same outfit every time
            // it is spawned.
            val random = Random(index * 7_919 + 17)
            return buildMap {
                for ((slot, ids) in slots) if (random.nextDouble() < RANDOM_CHANCE) put(slot, ids[random.nextInt(ids.size)])
            }
        }

        /** A single named bundle makes every member emote; otherwise every [EMOTE_EVERY]th member does. */
        fun emote(index: Int): Int? {
            if (emotes.isEmpty()) return null
            // In the non-single case only indices 3, 7, 11 and so on emote. Index 7 takes
            // emotes[(7/4) % size], which is emotes[1 % size]; index 5 returns null.
            return if (single) emotes[index % emotes.size] else emotes[(index / EMOTE_EVERY).takeIf { index % EMOTE_EVERY == EMOTE_EVERY - 1 }?.rem(emotes.size) ?: return null]
        }
    }

    private fun pool(pick: String): Pool {
        val names = DevBundles.loadedNames()
        // An exact name match restricts the filter to that one bundle; otherwise every loaded name
        // starting with pick qualifies.
        val single = pick in names
        val chosen = names
            .filter { pick == ALL || pick == RANDOM || if (single) it == pick else it.startsWith(pick) }
            .mapNotNull { DevBundles.get(it)?.takeIf(DevBundles.Loaded::installed) }
        val slots = LinkedHashMap<BodySlot, MutableList<Int>>()
        val emotes = ArrayList<Int>()
        for (bundle in chosen) {
            val slot = bundle.slot
            // Emotes go to their own list. A non-emote bundle with no slot is dropped, so it can
            // neither be worn nor emoted.
            if (bundle.definition.type == CosmeticType.Emote) emotes += bundle.definition.id
            else if (slot != null) slots.getOrPut(slot) { ArrayList() } += bundle.definition.id
        }
        return Pool(slots, emotes, single)
    }

    /** `random` rolls each slot per member; any other pick cycles through the chosen bundles. */
    const val ALL = "all"
    const val RANDOM = "random"
}
