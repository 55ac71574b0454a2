/*
 * Defines named block predicates as LobbyTag lambdas, each of which matches its argument by type
 * checks against block classes. WOOL also matches one constant by identity.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_13231860
import net.minecraft.unmapped.C_19120995
import net.minecraft.unmapped.C_23969718
import net.minecraft.unmapped.C_44922783
import net.minecraft.unmapped.C_47681290
import net.minecraft.unmapped.C_53524147
import net.minecraft.unmapped.C_60248056
import net.minecraft.unmapped.C_62693445
import net.minecraft.unmapped.C_69835601
import net.minecraft.unmapped.C_72517745
import net.minecraft.unmapped.C_75957563
import net.minecraft.unmapped.C_89914243
import net.minecraft.unmapped.C_97987537

object LobbyBlockTags {

    val LEAVES = LobbyTag { it is C_44922783 }

    val LOGS = LobbyTag { it is C_47681290 }

    val FENCES = LobbyTag { it is C_89914243 || it is C_19120995 }

    val WALLS = LobbyTag { it is C_97987537 }

    /**
     * This predicate matches nothing.
     */
    val CAMPFIRES = LobbyTag { false }

    val PLANKS = LobbyTag { it is C_72517745 }

    val STAIRS = LobbyTag { it is C_13231860 }

    val SLABS = LobbyTag { it is C_60248056 }

    val DOORS = LobbyTag { it is C_23969718 }

    val TRAPDOORS = LobbyTag { it is C_69835601 }

    /**
     * Identity comparison with f_06064716 matches only that one instance, and any C_62693445 also
     * counts.
     */
    val WOOL = LobbyTag { it === C_53524147.f_06064716 || it is C_62693445 }

    val BEDS = LobbyTag { it is C_75957563 }
}
