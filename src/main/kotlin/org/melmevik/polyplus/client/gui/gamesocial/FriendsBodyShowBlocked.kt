/*
 * Wraps a SocialWindowState as a no-argument callable that opens the blocked users page.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [SocialWindowState.showBlocked]. */
internal class FriendsBodyShowBlocked(receiver: Any?) : FunctionReferenceImpl(0, receiver, SocialWindowState::class.java, "showBlocked", "showBlocked()V", 0), Function0<Any?> {
    /**
     * The receiver must be a SocialWindowState, or the cast throws.
     */
    override fun invoke() { (this.receiver as SocialWindowState).showBlocked() }
}
