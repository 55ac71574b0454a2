// Stand-in for OneConfig's notification manager (the maker's library, not served): takes a toast down.
package org.melmevik.oneconfig.api.notifications.v1

object NotificationsManager {
    @JvmStatic
    fun remove(notification: Notification) {
        Notifications.shown.remove(notification)
    }
}
