// Stand-in for Minecraft's vanilla title screen (host class, not rebuilt).
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

class TitleScreen : Screen(Component.literal("Minecraft"))
