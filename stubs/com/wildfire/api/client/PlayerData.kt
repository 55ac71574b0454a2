// Stand-in for the Wildfire gender mod's settings of one player (another mod, not served): the id the
// entry was made for; its settings stay the mod's defaults, which nothing here reads.
package com.wildfire.api.client

import java.util.UUID

class PlayerData(@JvmField val uuid: UUID)
