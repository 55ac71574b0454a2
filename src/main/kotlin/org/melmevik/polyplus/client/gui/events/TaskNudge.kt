package org.melmevik.polyplus.client.gui.events

import org.melmevik.polyplus.client.network.http.responses.EventSlot

/**
 * A next-task nudge under Rewards. [text] is its label and [slot] is the event
 * slot it opens.
 */
class TaskNudge(val text: String, val slot: EventSlot)
