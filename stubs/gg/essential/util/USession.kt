package gg.essential.util

import java.util.UUID

/** Essential's session, as AccountSwitchCompat builds it. */
class USession(val uuid: UUID, val username: String, val token: String)
