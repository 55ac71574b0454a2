/*
 * Declares polyplus$-prefixed hooks on a server list for rebuilding featured servers, saving a
 * featured row at a position, and moving a saved entry.
 */
package org.melmevik.polyplus.client.featured;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;

public interface FeaturedServerListAccess {
    void polyplus$rebuildFeaturedServers();

    void polyplus$saveFeaturedServer(FeaturedServerRowRegistry.Row row, int position);

    void polyplus$moveSavedRow(ServerSelectionList.OnlineServerEntry entry, ServerData server);
}
