// Stand-in for Minecraft's language manager (host class, not rebuilt): the languages the game has
// (the stand-in ships English only) and the selected one, whose texts each resource load makes current.
package net.minecraft.client.resources.language

class LanguageManager(selected: String) {
    /** The languages by code. */
    val languages: java.util.SortedMap<String, LanguageInfo> = sortedMapOf(DEFAULT to LanguageInfo(DEFAULT, "US", "English", false))
    private var current = languages[selected] ?: languages.getValue(DEFAULT)

    /** The selected language's code; an unknown code leaves the selection as it is. */
    var selected: String
        get() = current.code()
        set(code) {
            current = languages[code] ?: current
        }

    /** The resource load's language step: English under the selected language's texts, made current. */
    fun onResourceManagerReload(resourceManager: net.minecraft.server.packs.resources.ResourceManager) {
        net.minecraft.locale.Language.inject(ClientLanguage.loadFrom(resourceManager, listOf(DEFAULT, selected).distinct(), current.bidirectional()))
    }

    fun setSelected(language: LanguageInfo) {
        current = language
    }

    /** Hashed (1.8.9) names: current language, all, set, unicode font needed, right-to-left. */
    fun m_84254318(): LanguageInfo = current
    fun m_51348043(): Collection<LanguageInfo> = languages.values
    fun m_97419433(language: LanguageInfo) = setSelected(language)
    fun m_91038460(): Boolean = false
    fun m_41357353(): Boolean = current.bidirectional()

    companion object {
        const val DEFAULT = "en_us"
    }
}
