/*
 * Registers this client's pages, mod-card icon mapping, sort mode, changelog source and logo with
 * the config UI, and provides entry points that open those pages. The registered pages are a
 * wardrobe page and seven config pages built from specs. The seven share one group and a
 * sidebar-visibility flag held in Compose state, which showSection flips. The open methods
 * navigate to these pages, and some of them go through SettingsMemory so the previous screen can
 * be returned to. modCardIcon normalizes mod ids and maps aliases onto a bundled icon set.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import net.minecraft.client.gui.screens.TitleScreen

import org.melmevik.oneconfig.api.ui.v1.ChangelogSources
import org.melmevik.oneconfig.api.ui.v1.ModCardIcons
import org.melmevik.oneconfig.api.ui.v1.ModSortModes
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPage
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.oneconfig.api.ui.v1.page.PageGroup
import org.melmevik.oneconfig.api.ui.v1.page.PageText
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.ui.screens.ModConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.DefaultModOrder
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.settings.SettingsMemory
import org.melmevik.polyplus.client.utils.ClientPlatform

object PolyPlusOneConfigIntegration {
    private val wardrobePage = object : OneConfigPage(
        "polyplus:wardrobe",
        PageText.translatable("polyplus.page.wardrobe", "Wardrobe"),
        "assets/polyplus/ico/stars.svg",
        PageGroup.PERSONALIZATION,
    ) {
        // Uses the same value as the group's order, 150.
        override val order: Int = ONECLIENT_GROUP_ORDER

        @Composable
        override fun Content() {
            ProvidePopupSounds(false) { PolyPlusCosmeticsPage() }
        }
    }

    private val oneClientGroup: PageGroup = PageGroup.create(
        "polyplus:oneclient",
        PageText.translatable("polyplus.pagegroup.oneclient", "Gala Client"),
        ONECLIENT_GROUP_ORDER,
    )

    /**
     * Lazy, so the initial value is read from the config on first access rather than when the
     * object is created. After that, only showSection changes it.
     */
    private val sectionShown: MutableState<Boolean> by lazy { mutableStateOf(PolyPlusConfig.oneConfigSection) }

    fun showSection(shown: Boolean) {
        sectionShown.value = shown
    }

    private class OneClientPageSpec(val slug: String, val file: String, val title: String, val icon: String)

    /**
     * The id is built from the slug, for example "polyplus:oneclient/lobby". The order is passed
     * in from the page's position in the spec list.
     */
    private class OneClientConfigPage(spec: OneClientPageSpec, override val order: Int, group: PageGroup) :
        OneConfigPage("polyplus:oneclient/" + spec.slug, PageText.translatable("polyplus.page.oneclient." + spec.slug, spec.title), spec.icon, group) {
        /**
         * An empty file suffix gives "polyplus.json", and "-lobby" gives "polyplus-lobby.json".
         */
        private val configId = "polyplus" + spec.file + ".json"
        /**
         * A getter is used instead of a stored value so every read sees the current state. Compose
         * readers therefore update when showSection changes the flag.
         */
        override val showInSidebar: Boolean get() = sectionShown.value

        @Composable
        override fun Content() {
            ModConfig(configId)
        }
    }

    /**
     * mapIndexed assigns orders 0 through 6 in the listed sequence, so General sorts first and
     * Screens last within the group.
     */
    private val oneClientPages: List<OneConfigPage> = listOf(
        OneClientPageSpec("general", "", "General", "settings"),
        OneClientPageSpec("cosmetics", "-cosmetics", "Cosmetics", "assets/polyplus/ico/stars.svg"),
        OneClientPageSpec("lobby", "-lobby", "Lobby", "assets/polyplus/mainmenu/minecraft-block.svg"),
        OneClientPageSpec("mainmenu", "-mainmenu", "Main menu", "layers"),
        OneClientPageSpec("party", "-party", "Party", "assets/polyplus/mainmenu/users-01.svg"),
        OneClientPageSpec("pause", "-pause", "Pause screen", "assets/polyplus/mainmenu/pause-circle.svg"),
        OneClientPageSpec("screens", "-screens", "Screens", "cog"),
    ).mapIndexed { index, spec -> OneClientConfigPage(spec, index, oneClientGroup) }

    /**
     * Relies on list order: first is General and last is Screens, so reordering the specs changes
     * what these open.
     */
    private val generalPage: OneConfigPage = oneClientPages.first()
    private val screensPage: OneConfigPage = oneClientPages.last()

    fun register() {
        // Wardrobe is checked by id and the group pages use registerIfAbsent, so calling register
        // again does not add duplicate pages.
        if (OneConfigPages.byId(wardrobePage.id) == null) OneConfigPages.register(wardrobePage)
        oneClientPages.forEach(OneConfigPages::registerIfAbsent)
        ModCardIcons.register(::modCardIcon)
        ModSortModes.register(DefaultModOrder.recommendedMode)
        ChangelogSources.register(ModpackChangelog)
        OneConfigTheme.overrideLogo(BRAND_LOGO)
    }

    @JvmStatic
    fun openCosmetics() {
        OneConfigUI.open(wardrobePage)
    }

    fun openCosmeticsFromKeybind() {
        // On the lobby screen the keybind switches to its wardrobe tab. With no screen or the
        // title screen it opens the wardrobe page. On any other screen it acts only if
        // MainMenuReplacement treats that screen as a menu, and otherwise does nothing.
        when (val screen = ClientPlatform.currentScreen()) {
            is PolyPlusLobbyScreen -> screen.showPage(LobbyPage.Wardrobe)
            null, is TitleScreen -> openCosmetics()
            else -> if (MainMenuReplacement.isMenu(screen)) openCosmetics()
        }
    }

    @JvmStatic
    fun openMods() {
        OneConfigUI.open(MODS_PAGE)
    }

    @JvmStatic
    fun openSettings() {
        OneConfigUI.open()
    }

    @JvmStatic
    fun openOneClientSettings() {
        openReturning { OneConfigUI.open(generalPage) }
    }

    @JvmStatic
    fun openScreensSettings() {
        openReturning { OneConfigUI.open(screensPage) }
    }

    fun openSettingsReturning() {
        openReturning { OneConfigUI.open() }
    }

    /**
     * If the current screen is already a config screen, null is passed, so SettingsMemory receives
     * no screen to go back to.
     */
    private fun openReturning(open: () -> Unit) {
        // never chain back to ourselves
        val current = ClientPlatform.currentScreen()?.takeUnless { OneConfigUI.isOneConfigScreen(it) }
        SettingsMemory.openReturningTo(current, open)
    }

    private val modIcons = setOf(
        "betterhurtcam", "betternightvision", "betterscreens", "blur", "confirmdisconnect",
        "countdown", "crosshairtweaks", "custom-block-highlight", "droppeditemtweaks",
        "fastquit", "fovchanger", "freelook", "gammautils", "itemphysiclite", "lambdynlights",
        "mountopacity", "numericalenchantments", "overlaytweaks", "polydium", "rendertweaks",
        "sciophobia", "scrolltweaks", "shaketweaks", "shieldstatus", "simplenickhider",
        "smoothskies", "tipper", "tooltipscroll", "waveycapes", "zoomify",
        "sodium", "iris", "lithium", "ferritecore", "entityculling", "immediatelyfast",
        "modmenu", "appleskin", "cloth-config", "voicechat", "replaymod",
    )

    private fun modCardIcon(modId: String, defaultIcon: String?): String? {
        // Strips an optional "v" plus digits and a trailing .json or .toml. For example,
        // "zoomifyv2.json" becomes "zoomify" and "sodium.toml" becomes "sodium". Ids without such
        // an ending are left unchanged.
        val id = modId.replaceFirst(Regex("(v\\d+)?\\.(json|toml)$"), "")
        // Maps alternate ids onto the name of the bundled icon they should share. Any id not
        // listed passes through unchanged.
        val mapped = when (id) {
            "hypixelautotip" -> "tipper"
            "embeddium", "rubidium", "sodium" -> "polydium"
            "fullbright", "polyfullbright" -> "gammautils"
            "legacy_waveycapes" -> "waveycapes"
            "oitemphysic", "itemphysicliteconfig.mixins" -> "itemphysiclite"
            "tntcountdown" -> "countdown"
            else -> id
        }
        // Brand ids get the shared logo, ids in modIcons get "assets/polyplus/modicons/<id>.svg",
        // and any other id falls back to the caller's default, which may be null.
        return when {
            mapped.startsWith("polyplus") ||
                mapped == "oneconfig" ||
                mapped == "galaclient" -> MOD_ICONS + "polyplus.svg"
            mapped in modIcons -> "$MOD_ICONS$mapped.svg"
            else -> defaultIcon
        }
    }

    private const val ONECLIENT_GROUP_ORDER = 150
    private const val BRAND_LOGO = "assets/polyplus/brand/oneclient.svg"
    private const val MODS_PAGE = "oneconfig:mods"
    private const val MOD_ICONS = "assets/polyplus/modicons/"
}
