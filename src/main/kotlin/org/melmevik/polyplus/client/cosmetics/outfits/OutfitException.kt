package org.melmevik.polyplus.client.cosmetics.outfits

/** A user-facing failure from an outfit action. */
class OutfitException(message: String) : Exception(message)
