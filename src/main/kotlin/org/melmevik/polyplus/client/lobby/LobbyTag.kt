/*
 * Holds a predicate over C_81592558 values in matches.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.unmapped.C_81592558

class LobbyTag(val matches: (C_81592558) -> Boolean)
