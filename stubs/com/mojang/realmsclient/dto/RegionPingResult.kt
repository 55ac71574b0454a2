// Stand-in for the Realms client's ping time to one region (host library, not rebuilt).
package com.mojang.realmsclient.dto

class RegionPingResult(@JvmField val regionName: String, @JvmField val ping: Int)
