package org.melmevik.polyplus.client.gui.screens.realms

import com.mojang.realmsclient.dto.RealmsServerPlayerLists
import java.util.UUID

/** The ids of the players online in the realm [realmId] (RealmsBody's cards count them and pick out friends); none when the realm sent no list. */
internal fun playersIn(online: RealmsServerPlayerLists, realmId: Long): List<UUID> =
    online.getProfileResultsFor(realmId).orEmpty().map { it.profile().id() }
