package org.melmevik.polyplus.client.cosmetics

/** The failure reported when no refresh succeeded before the deadline. */
internal class EquipmentRefreshTimedOut : IllegalStateException("Your cosmetics took too long to load")
