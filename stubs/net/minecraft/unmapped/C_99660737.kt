// Stand-in for Minecraft 1.8.9's server-side play packet listener (NetHandlerPlayServer; host class, not
// rebuilt, hashed name): the connection of one joined player.
package net.minecraft.unmapped

import net.minecraft.network.Connection

open class C_99660737(@JvmField val f_88877238: Connection)
