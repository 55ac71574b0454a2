/*
 * Piece .2 of EventsPage: its own value of the checklist's height limit. The page's (EventsPageKt's
 * 168 dp) is the one built; the rest of this piece stands in EventsPage.kt.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.ui.unit.dp

private val CHECKLIST_MAX_HEIGHT = 0.dp
