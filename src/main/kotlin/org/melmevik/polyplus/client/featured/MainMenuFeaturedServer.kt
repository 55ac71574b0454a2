package org.melmevik.polyplus.client.featured

import net.minecraft.client.multiplayer.ServerData

/** The sponsored server the main menu's featured card shows, and its dismissal. */
object MainMenuFeaturedServer {
    /** The first sponsored server whose campaign runs now and wasn't dismissed from the main menu. */
    fun current(snapshot: FeaturedServersSnapshot): FeaturedServer? =
        snapshot.sponsoredServers(System.currentTimeMillis())
            .firstOrNull { it.featured?.campaignId !in snapshot.dismissedInMainMenu }

    fun isDismissible(server: FeaturedServer): Boolean = server.featured?.dismissibleInMainMenu == true

    fun dismiss(server: FeaturedServer) {
        server.featured?.takeIf { it.dismissibleInMainMenu }?.let { FeaturedServers.dismissMainMenu(it.campaignId) }
    }

    /** An unsaved server entry for [server], to ping and join. */
    fun serverData(server: FeaturedServer): ServerData = ServerData(server.name, server.address, ServerData.Type.OTHER)
}
