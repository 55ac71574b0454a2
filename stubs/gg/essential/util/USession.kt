// Stand-in for the Essential mod's session (another mod, not served): the account it signs in as.
package gg.essential.util

import java.util.UUID

class USession(val uuid: UUID, val username: String, val token: String)
