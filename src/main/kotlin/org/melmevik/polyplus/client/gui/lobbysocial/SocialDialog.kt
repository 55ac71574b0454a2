package org.melmevik.polyplus.client.gui.lobbysocial

sealed interface SocialDialog {
    object AddFriend : SocialDialog
    object NewGroup : SocialDialog
    /**
     * Plain class: two invites for the same group are not equal.
     */
    class InviteToGroup(val groupId: Int) : SocialDialog

    /** Editing the player's own note on [person]. */
    class NoteEdit(val person: SocialPerson) : SocialDialog
}
