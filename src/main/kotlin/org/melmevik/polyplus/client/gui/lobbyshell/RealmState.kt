package org.melmevik.polyplus.client.gui.lobbyshell

/** Realm state as shown in the shell. */
enum class RealmState { Open, Closed, Expired, Unset }
