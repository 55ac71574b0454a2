// Stand-in for Minecraft's typed character event (host class, not rebuilt).
package net.minecraft.client.input

data class CharacterEvent(private val codepoint: Int, private val modifiers: Int) {
    fun codepoint(): Int = codepoint
}
