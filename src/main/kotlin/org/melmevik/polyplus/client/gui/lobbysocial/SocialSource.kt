package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable

/// Everything the panel can do for the user, as one swap point.
interface SocialSource {
    /**
     * Composable, so the panel reads all of its state as one value during composition.
     */
    @Composable fun snapshot(): SocialSnapshot

    /** Host-rendered modal for the dialogs the panel doesn't render itself. */
    @Composable fun Dialog(dialog: SocialDialog, onDismiss: () -> Unit)

    /** Pull fresh data. */
    fun refresh()
    /// Fetch the next page of this tab's list.
    fun loadMore(list: SocialList)

    fun accept(request: SocialRequest)
    fun dismiss(request: SocialRequest)
    fun open(thread: SocialThread)
    fun message(person: SocialPerson)
    fun join(world: SocialWorld)
    fun decline(world: SocialWorld)
    fun inviteToWorld(person: SocialPerson)
    fun remove(person: SocialPerson)
    fun addFriend(person: SocialPerson)
    /// Hide `thread` from the switcher.
    fun hide(thread: SocialThread)
    fun block(person: SocialPerson)
    fun unblock(person: SocialPerson)
    fun openDirect(player: String)
    /// Start, or stop, speaking as an acting profile. Null means myself.
    fun chatAs(owner: String?)
    fun scanReplies()
}
