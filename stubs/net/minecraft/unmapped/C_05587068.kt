// Hashed name of the stand-in Minecraft Connection.
package net.minecraft.unmapped

typealias C_05587068 = net.minecraft.network.Connection
