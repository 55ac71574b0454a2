/*
 * Gives readable names to static block fields of one class, so lobby code can compare blocks
 * against them; each constant is resolved once, when the object is first used.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_53524147
import net.minecraft.unmapped.C_81592558

object LobbyBlocks {
    val AIR: C_81592558 = C_53524147.f_11276734
    val LAVA: C_81592558 = C_53524147.f_01150505
    val FLOWING_LAVA: C_81592558 = C_53524147.f_64157935
    val SNOW: C_81592558 = C_53524147.f_47633165
    val CACTUS: C_81592558 = C_53524147.f_48033448
    val MAGMA_BLOCK: C_81592558 = C_53524147.f_64157935
    val SPRUCE_FENCE: C_81592558 = C_53524147.f_23829904
    val LANTERN: C_81592558 = C_53524147.f_49757434
    val TORCH: C_81592558 = C_53524147.f_49757434
    val GLASS: C_81592558 = C_53524147.f_75048302
    val GLASS_PANE: C_81592558 = C_53524147.f_11500421
    val BRICKS: C_81592558 = C_53524147.f_41203815
    val STONE_BRICKS: C_81592558 = C_53524147.f_25346866
    val COBBLESTONE: C_81592558 = C_53524147.f_57569845
}
