// Stand-in for Minecraft's "the saves folder can't be read" error (host class, not rebuilt).
package net.minecraft.world.level.storage

import net.minecraft.network.chat.Component

class LevelStorageException(val messageComponent: Component) : RuntimeException(messageComponent.string)
