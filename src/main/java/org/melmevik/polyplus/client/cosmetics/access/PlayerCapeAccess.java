/*
 * Hands out the CapeCache kept for a player through a single accessor.
 */
package org.melmevik.polyplus.client.cosmetics.access;

import org.melmevik.polyplus.client.cosmetics.capes.CapeCache;

public interface PlayerCapeAccess {
    CapeCache polyplus$capeCache();
}
