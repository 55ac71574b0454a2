/*
 * Holds a player string and a nullable whereabouts value, both read-only.
 */
package org.melmevik.polyplus.client.party

class PartyFigure(
    val player: String,
    val whereabouts: String?,
)
