/*
 * Builds and removes party notifications and opens the social overlay. send wraps every button
 * callback in ClientPlatform.runOnMain so handlers may touch client state, and returns the sent
 * Notification so a caller can later pass it to retire.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.oneconfig.api.notifications.v1.Notification
import org.melmevik.oneconfig.api.notifications.v1.NotificationAction
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.oneconfig.api.notifications.v1.NotificationsManager
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.SocialOverlayScreen
import org.melmevik.polyplus.client.social.SocialOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Sends and retires party [Notification]s. The durations are milliseconds.
 */
object PartyNotices {
    /**
     * An invite notice lasts 30 seconds and a move notice a full minute.
     */
    const val INVITE_MS = 30_000f
    const val MOVE_MS = 60_000f

    /**
     * Each button runs its callback on the main thread.
     *
     * A [dismiss] button is shown only when its label is given; clicking it runs [onDismiss].
     */
    fun send(
        message: String,
        duration: Float,
        join: String,
        onJoin: () -> Unit,
        dismiss: String? = null,
        onDismiss: () -> Unit = {},
    ): Notification =
        Notifications.builder("Gala Client", message)
            .duration(duration)
            .action(NotificationAction(join, true) { ClientPlatform.runOnMain(onJoin) })
            .also { builder ->
                if (dismiss != null) builder.action(
                    NotificationAction(dismiss) { ClientPlatform.runOnMain(onDismiss) },
                )
            }
            .send()

    /**
     * Removes [notification] from the notification manager.
     */
    fun retire(notification: Notification) {
        NotificationsManager.remove(notification)
    }

    /**
     * Opens the social overlay unless it or the lobby screen is already showing.
     */
    fun showDialogs() {
        ClientPlatform.runOnMain {
            // The screen is read inside runOnMain, on the main thread at the moment of opening, so
            // the overlay is never stacked on itself or opened over the lobby screen.
            when (ClientPlatform.currentScreen()) {
                is SocialOverlayScreen, is PolyPlusLobbyScreen -> Unit
                else -> SocialOverlay.open()
            }
        }
    }
}
