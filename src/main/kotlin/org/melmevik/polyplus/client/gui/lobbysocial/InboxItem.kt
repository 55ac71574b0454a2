package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.oneconfig.api.ui.v1.components.MenuAction

/**
 * One actionable entry in the inbox. [more] supplies context-menu entries for
 * this row; empty by default.
 */
class InboxItem(
    val key: String,
    val section: String,
    val person: SocialPerson,
    val title: String,
    val detail: String,
    val acceptLabel: String?,
    val accept: () -> Unit,
    val dismissLabel: String,
    val dismiss: () -> Unit,
    val brief: String = detail,
    val more: () -> List<MenuAction> = { emptyList() },
) {
    /** The first word of [acceptLabel], or null when there is no accept label. */
    val verb: String? get() = acceptLabel?.substringBefore(' ')
}
