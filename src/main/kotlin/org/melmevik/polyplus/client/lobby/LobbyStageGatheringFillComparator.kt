/*
 * Sorts positions by the LobbyStage.planar value against the player position, putting smaller
 * values first.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2338

internal class LobbyStageGatheringFillComparator(private val player: class_2338) : Comparator<class_2338> {
    override fun compare(a: class_2338, b: class_2338): Int =
        compareValues(LobbyStage.planar(a, player), LobbyStage.planar(b, player))
}
