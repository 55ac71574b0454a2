/*
 * Lists the miss kinds a GiftFit can carry in its miss field.
 */
package org.melmevik.polyplus.client.lobby

enum class GiftMiss {
    FLAT,
    FRAME,
    PANELS,
    FIGURES,
    SIGHT,
}
