// Hashed (1.8.9) name of the chat visibility setting, EntityPlayer.EnumChatVisibility (stand-in net.minecraft.world.entity.player.ChatVisiblity).
package net.minecraft.unmapped

typealias C_42934102 = net.minecraft.world.entity.player.ChatVisiblity
