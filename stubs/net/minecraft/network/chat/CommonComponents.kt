// Stand-in for Minecraft's shared labels (host class, not rebuilt): the common button texts.
package net.minecraft.network.chat

object CommonComponents {
    @JvmField
    val EMPTY: Component = Component.empty()
    @JvmField
    val GUI_PROCEED: Component = Component.translatable("gui.proceed")
    @JvmField
    val GUI_CANCEL: Component = Component.translatable("gui.cancel")
    @JvmField
    val GUI_BACK: Component = Component.translatable("gui.back")
    @JvmField
    val GUI_YES: Component = Component.translatable("gui.yes")
    @JvmField
    val GUI_NO: Component = Component.translatable("gui.no")
    @JvmField
    val GUI_TO_TITLE: Component = Component.translatable("gui.toTitle")
}
