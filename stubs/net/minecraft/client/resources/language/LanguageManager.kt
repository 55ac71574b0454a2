// Stand-in for Minecraft's language manager (host class, not rebuilt): the languages the game has
// (the stand-in ships English only) and the selected one.
package net.minecraft.client.resources.language

class LanguageManager(selected: String) {
    private val languages = sortedMapOf(DEFAULT to LanguageInfo(DEFAULT, "US", "English", false))
    private var selected = languages[selected] ?: languages.getValue(DEFAULT)

    fun getLanguages(): Collection<LanguageInfo> = languages.values

    fun getSelected(): String = selected.code()

    fun setSelected(language: LanguageInfo) {
        selected = language
    }

    /** Hashed (1.8.9) names: current language, all, set, unicode font needed, right-to-left. */
    fun m_84254318(): LanguageInfo = selected
    fun m_51348043(): Collection<LanguageInfo> = getLanguages()
    fun m_97419433(language: LanguageInfo) = setSelected(language)
    fun m_91038460(): Boolean = false
    fun m_41357353(): Boolean = selected.bidirectional()

    companion object {
        const val DEFAULT = "en_us"
    }
}
