// Stand-in for Minecraft's sign block entity (host class, not rebuilt): its front and back text.
package net.minecraft.world.level.block.entity

class SignBlockEntity(private val frontText: SignText, private val backText: SignText) : BlockEntity() {
    fun getText(isFrontText: Boolean): SignText = if (isFrontText) frontText else backText

    /** Intermediary name of [getText]. */
    fun method_49843(isFrontText: Boolean): SignText = getText(isFrontText)
}
