// Stand-in for OneConfig's notification button (the maker's library, not served): its label,
// whether it is the main one, and what a click does.
package org.melmevik.oneconfig.api.notifications.v1

class NotificationAction(val label: String, val primary: Boolean = false, val onClick: () -> Unit)
