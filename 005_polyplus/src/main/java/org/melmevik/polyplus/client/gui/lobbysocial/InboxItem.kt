/*
 * Holds one inbox request: who sent it, the text to show, and the callbacks run when it is
 * accepted, dismissed or opened for more actions.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.design.ui.components.MenuAction

/**
 * When acceptLabel is null, verb is null as well, but dismiss always has a label.
 */
class InboxItem(
    val key: String,
    val section: String,
    val person: SocialPerson,
    val title: String,
    /** The name and what they asked, on one line. */
    val detail: String,
    val acceptLabel: String?,
    val accept: () -> Unit,
    val dismissLabel: String,
    val dismiss: () -> Unit,
    /** A shorter form of the request; defaults to [detail]. */
    val brief: String = detail,
    val more: () -> List<MenuAction> = { emptyList() },
) {
    /** Just the verb, for the one-word control -- `Send friend request` is `Send`. */
    val verb: String? get() = acceptLabel?.substringBefore(' ')
}
