package org.melmevik.polyplus.client.gui.lobbysocial

sealed interface SocialDialog {
    object AddFriend : SocialDialog
    object NewGroup : SocialDialog
    /**
     * Plain class: two invites for the same group are not equal.
     */
    class InviteToGroup(val groupId: Int) : SocialDialog
}
