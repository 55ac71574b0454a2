package org.melmevik.polyplus.client.gui.lobbyshell

/** One fetch's outcome: the realm list plus the invite count. */
internal class RealmsFetch(val realms: List<RealmEntry>, val invites: Int)
