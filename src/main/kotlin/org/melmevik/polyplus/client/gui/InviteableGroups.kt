// The group chats a hosted world can be offered to (the social window's world pane), declared in no
// part: named groups only; direct messages are reached through the friends list and the party has its
// own invite.
package org.melmevik.polyplus.client.gui

import org.melmevik.polyplus.client.network.http.responses.GroupKind
import org.melmevik.polyplus.client.network.http.responses.GroupSummary

fun inviteableGroups(groups: List<GroupSummary>): List<GroupSummary> = groups.filter { it.kind == GroupKind.Group }
