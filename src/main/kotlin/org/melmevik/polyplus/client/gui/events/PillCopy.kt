package org.melmevik.polyplus.client.gui.events

/** Payload for a Rewards copy pill. */
class PillCopy(val text: String, val kind: PillKind)
