/*
 * Holds the setter of PartyScene's keepOwnBackdrop as a function value.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import org.melmevik.polyplus.client.party.PartyScene

private val partySceneKeepOwnBackdropAction = PartyScene::keepOwnBackdrop.setter
