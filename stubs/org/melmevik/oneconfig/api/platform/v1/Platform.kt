// Stand-in for OneConfig's platform access (the maker's library, not served): the game's text, GUI
// screen size and frame rate, read from the host stand-in.
package org.melmevik.oneconfig.api.platform.v1

import net.minecraft.client.Minecraft
import net.minecraft.locale.Language
import net.minecraft.network.chat.FormattedText

object Platform {
    @JvmStatic
    fun i18n(): I18n = I18n

    @JvmStatic
    fun screen(): Screen = Screen

    @JvmStatic
    fun compatibility(): Compatibility = Compatibility

    object I18n {
        /** The plain text of a component, or of a translation key through the current language. */
        fun getUnformattedText(text: Any?): String = when (text) {
            null -> ""
            is FormattedText -> text.string
            is String -> Language.getInstance().getOrDefault(text, text)
            else -> text.toString()
        }
    }

    object Screen {
        fun guiWidth(): Float = Minecraft.getInstance().window.guiScaledWidth.toFloat()

        fun guiHeight(): Float = Minecraft.getInstance().window.guiScaledHeight.toFloat()

        fun pixelRatio(): Float = Minecraft.getInstance().window.getGuiScale().toFloat()

        /** The host draws no blurred backdrop behind glass panels. */
        fun supportsBackdropGlass(): Boolean = false
    }

    object Compatibility {
        fun fps(): Int = Minecraft.getInstance().getFps()
    }
}
