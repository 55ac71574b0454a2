package org.melmevik.polyplus.client.cosmetics

/**
 * How much of the cosmetic catalog the last refresh actually reached.
 */
enum class CatalogRefresh {

    /** The refresh went through in full. */
    Done,

    /** Only the public view of the catalog came back. */
    PublicOnly,

    /** Nothing came at all. */
    Failed,
}
