// The newer package name of the stand-in RenderType.
package net.minecraft.client.renderer.rendertype

typealias RenderType = net.minecraft.client.renderer.RenderType
