// Stand-in for Minecraft's registry holder (host interface, not rebuilt): only named as a type.
package net.minecraft.core

interface Holder<T>
