// Intermediary name of the stand-in EntityRendererProvider (its Context is class_5617.class_5618 there).
package net.minecraft

typealias class_5617<T> = net.minecraft.client.renderer.entity.EntityRendererProvider<T>
