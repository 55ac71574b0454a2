package org.melmevik.polyplus.client.cosmetics

/** Which cape a player shows, as CapeResolver.decide picks it. */
enum class CapeDecision {
    /** Leave the cape the game (or another mod) gave. */
    KEEP,
    /** The player's PolyPlus cape. */
    POLYPLUS,
    /** The local player's chosen Mojang cape. */
    MOJANG,
    /** The account's own vanilla cape in place of another mod's. */
    VANILLA,
    /** No cape: the local player hid theirs. */
    NONE,
}
