package gg.essential.event.client

import gg.essential.util.USession

/** Essential's account-switch event, as AccountSwitchCompat posts it. */
class ReAuthEvent(val session: USession)
