/*
 * A received class_7828 packet triggers clearing of all cosmetic state for each listed id that
 * CosmeticSync counts as a real player: catalog entry, colors, bonuses, duo emotes, nameplate, pet
 * play, running emote and pets. The cleared ids are then dropped from visiblePlayers, unsubscribed
 * and, if there are any, reported as departed assets.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.class_7828

import org.melmevik.oneconfig.api.event.v1.events.PacketEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.sets.BonusState
import org.melmevik.polyplus.client.emotes.duo.DuoEmoteState
import org.melmevik.polyplus.client.nameplate.NameplateWearers
import org.melmevik.polyplus.client.pets.PetInteractions
import org.melmevik.polyplus.client.pets.PetManager

object CosmeticPacketRemovalHandler : EventHandler<PacketEvent.Receive>() {

    override fun handle(event: PacketEvent.Receive): Boolean {
        when (val packet = event.packet) {
            is class_7828 -> {
                // Collects the string forms of the cleared ids for the batch steps after the loop.
                val removed = ArrayList<String>()
                for (id in packet.comp_1105()) {
                    // Ids that fail isRealPlayer are skipped entirely and never reach removed.
                    if (CosmeticSync.isRealPlayer(id)) {
                        CosmeticCatalog.removeRemote(id)
                        CosmeticColors.forget(id)
                        BonusState.forget(id)
                        DuoEmoteState.forget(id)
                        NameplateWearers.forget(id)
                        PetInteractions.forgetPetPlay(listOf(id))
                        removed.add(id.toString())
                        // Stop any emote they were playing
                        CosmeticSync.handleEmoteStop(id.toString())
                        // Despawn their pets
                        PetManager.despawn(id)
                    }
                }

                CosmeticSync.visiblePlayers.removeAll(removed.toSet())

                CosmeticSync.unsubscribePlayers(removed)

                // An empty or fully skipped packet still calls unsubscribePlayers with an empty
                // list, but it skips assetsDeparted.
                if (removed.isNotEmpty()) CosmeticSync.assetsDeparted()
            }

            else -> {}
        }
        return false
    }

    override fun getEventClass(): Class<PacketEvent.Receive> = PacketEvent.Receive::class.java

}
