// Hashed name of the stand-in Minecraft I18n.
package net.minecraft.unmapped

typealias C_38554624 = net.minecraft.client.resources.language.I18n
