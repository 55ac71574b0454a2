package org.melmevik.polyplus.client.cosmetics.capes

/**
 * How deeply PolyPlus integrates with a cape source. Declared by the source itself via [CapeSource.tier]
 */
enum class CapeTier {
    /** Capes of this provider can be managed. */
    MANAGE,
    /** Capes of this provider can only be shown or hidden. */
    SHOW_HIDE,
    /** Capes of this provider can only be viewed. */
    VIEW_ONLY,
}
