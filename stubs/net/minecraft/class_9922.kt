// Intermediary name of the stand-in GraphicsResourceAllocator.
package net.minecraft

typealias class_9922 = com.mojang.blaze3d.resource.GraphicsResourceAllocator
