/*
 * Orders values by what LobbyStage.planar returns for each against the player, compared with
 * compareValues.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_32594356

class FillComparator(val player: C_32594356) : Comparator<C_32594356> {
    override fun compare(a: C_32594356, b: C_32594356): Int {
        val a1 = LobbyStage.planar(a, player)
        val b1 = LobbyStage.planar(b, player)
        return compareValues(a1, b1)
    }
}
