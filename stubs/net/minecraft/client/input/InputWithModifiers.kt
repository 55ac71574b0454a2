// Stand-in for Minecraft's input-with-modifiers (host interface, not rebuilt): a key press or click
// with its modifier bits, as a button's onPress takes it.
package net.minecraft.client.input

interface InputWithModifiers {
    fun modifiers(): Int
}
