// Hashed (1.8.9) name of the option list, GameSettings.Options (stand-in net.minecraft.client.Options.Option).
package net.minecraft.unmapped

typealias C_92207510 = net.minecraft.client.Options.Option
