/*
 * Lists the left pane tabs with labels and thread filters; only Friends has a null filter.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import org.melmevik.polyplus.client.gui.lobbysocial.ThreadFilter

internal enum class LeftTab(val label: String, val filter: ThreadFilter?) { Chats("Chats", ThreadFilter.All), Friends("Friends", null), Groups("Groups", ThreadFilter.Groups), Special("Special", ThreadFilter.Special) }
