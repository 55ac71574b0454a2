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

/**
 * PolyPlus's OneConfig UI integration: the Wardrobe page, the OneClient sidebar
 * group, mod-card icons, the recommended mod sort mode, the modpack changelog and
 * the logo override.
 */
object PolyPlusOneConfigIntegration {
    private const val MODS_PAGE: String = "oneconfig:mods"
    private const val BRAND_LOGO: String = "assets/polyplus/brand/oneclient.svg"
    private const val MOD_ICONS: String = "assets/polyplus/modicons/"

    // Base mod ids that have a bundled icon under MOD_ICONS.
    private val modIcons: Set<String> = setOf(
        "betterhurtcam", "betternightvision", "betterscreens", "blur",
        "confirmdisconnect", "countdown", "crosshairtweaks",
        "custom-block-highlight", "droppeditemtweaks", "fastquit", "fovchanger",
        "freelook", "gammautils", "itemphysiclite", "lambdynlights",
        "mountopacity", "numericalenchantments", "overlaytweaks", "polydium",
        "rendertweaks", "sciophobia", "scrolltweaks", "shaketweaks",
        "shieldstatus", "simplenickhider", "smoothskies", "tipper",
        "tooltipscroll", "waveycapes", "zoomify",
    )

    /** The Wardrobe page in the Personalization group, rendered without popup sounds. */
    private val wardrobePage = object : OneConfigPage(
        "polyplus:wardrobe",
        PageText.translatable("polyplus.page.wardrobe", "Wardrobe"),
        "assets/polyplus/ico/stars.svg",
        PageGroup.PERSONALIZATION,
    ) {
        override val order: Int = 150

        @Composable
        override fun Content() {
            // Popup sounds are switched off for the whole Wardrobe content.
            ProvidePopupSounds(false) {
                WardrobePage(
                    preloadSkin = null,
                    onBack = { OneConfigUI.goBack() },
                    backLabel = PageText.translatable(
                        "polyplus.oneconfig.closeToGame",
                        "Return to game",
                    ),
                )
            }
        }
    }

    /** The OneClient sidebar group. */
    private val oneClientGroup: PageGroup = PageGroup.create(
        "polyplus:oneclient",
        PageText.translatable("polyplus.pagegroup.oneclient", "OneClient"),
        order = ONECLIENT_GROUP_ORDER,
    )

    /** Whether the OneClient sidebar section is currently listed. Observable, so the
     *  sidebar picks up changes live. */
    private val sectionShown: MutableState<Boolean> by lazy {
        // Lazy, so the config is read on first access rather than when the object initializes.
        mutableStateOf(PolyPlusConfig.oneConfigSection)
    }

    /** Shows or hides the OneClient sidebar section live. */
    fun showSection(shown: Boolean) { sectionShown.value = shown }

    /** One config category as a page of the OneClient group, rendering the
     *  `polyplus<file>.json` config. */
    private class OneClientConfigPage(
        slug: String,
        file: String,
        title: String,
        icon: String,
        private val pageOrder: Int,
        group: PageGroup,
    ) : OneConfigPage(
        "polyplus:oneclient/$slug",
        PageText.translatable("polyplus.page.oneclient.$slug", title),
        icon,
        group,
    ) {
        /**
         * An empty file suffix gives "polyplus.json" and "-lobby" gives "polyplus-lobby.json".
         */
        private val configId = "polyplus$file.json"

        /**
         * This is the page's index in oneClientPages (0 for General to 6 for Screens), so list
         * position sets sidebar order.
         */
        override val order: Int get() = pageOrder

        /** Hidden live when the OneClient section is toggled off. */
        override val showInSidebar: Boolean get() = sectionShown.value

        @Composable
        override fun Content() = ModConfig(configId = configId)
    }

    fun register() {
        // The byId check means a repeat call to register leaves the single Wardrobe page in place
        // rather than adding it again.
        if (OneConfigPages.byId(wardrobePage.id) == null) {
            OneConfigPages.register(wardrobePage)
        }
        // registerIfAbsent gives the same protection against repeat calls for the seven OneClient
        // pages.
        oneClientPages.forEach { OneConfigPages.registerIfAbsent(it) }
        // Every mod card's icon goes through modCardIcon, which returns defaultIcon when it has no
        // match.
        ModCardIcons.register { modId, defaultIcon -> modCardIcon(modId, defaultIcon) }
        ModSortModes.register(DefaultModOrder.recommendedMode)
        // Version history for the OneClient modpack.
        ChangelogSources.register(ModpackChangelog)
        OneConfigTheme.overrideLogo(BRAND_LOGO)
    }

    /** Opens the Wardrobe page. */
    @JvmStatic
    fun openCosmetics() {
        OneConfigUI.open(wardrobePage)
    }

    /** Cosmetics keybind: on the lobby it shows the lobby's wardrobe; in a bare world,
     *  on the vanilla title screen or on a replaced menu it opens the Wardrobe page;
     *  every other screen ignores it. */
    fun openCosmeticsFromKeybind() {
        val screen = ClientPlatform.currentScreen()
        when {
            // Checked first, so the lobby shows its own wardrobe instead of opening the OneConfig
            // page.
            screen is PolyPlusLobbyScreen ->
                screen.showPage(LobbyPage.Wardrobe)
            // A null screen means the player is in a world with no screen open.
            screen == null || screen is TitleScreen ||
                MainMenuReplacement.isMenu(screen) ->
                openCosmetics()
        }
    }

    /** Opens OneConfig's Mods page. */
    @JvmStatic
    fun openMods() {
        OneConfigUI.open(MODS_PAGE)
    }

    /** Opens OneConfig on its default page. */
    @JvmStatic
    fun openSettings() {
        OneConfigUI.open()
    }

    /**
     * Opens the General page, the first entry of oneClientPages.
     */
    @JvmStatic
    fun openOneClientSettings() = openReturning { OneConfigUI.open(generalPage) }

    /**
     * Opens the Screens page, the last entry of oneClientPages.
     */
    @JvmStatic
    fun openScreensSettings() = openReturning { OneConfigUI.open(screensPage) }

    /** Opens OneConfig and returns to the current screen when it closes. */
    fun openSettingsReturning() = openReturning { OneConfigUI.open() }

    /** Opens OneConfig with [SettingsMemory] watching, so closing it returns the player
     *  to the current screen, unless that screen is itself a OneConfig screen. */
    private fun openReturning(open: () -> Unit) {
        val current = ClientPlatform.currentScreen()
        // A OneConfig screen is handed over as null instead of as the screen to return to.
        val from = current?.takeIf { !OneConfigUI.isOneConfigScreen(it) }
        SettingsMemory.openReturningTo(from, open)
    }

    /**
     * Picks the mod-card icon for a mod, keyed by its base mod id (the config id
     * without an optional version suffix and the `.json`/`.toml` extension).
     *
     * Priority: any PolyPlus module -> the PolyPlus logo; a bundled
     * `modicons/<id>.svg` -> it; otherwise the default icon.
     */
    private fun modCardIcon(modId: String, defaultIcon: String): String {
        // Strips an optional "v<digits>" suffix and then the extension, only at the end:
        // "zoomifyv2.toml" gives "zoomify", "polyplus-lobby.json" gives "polyplus-lobby", and
        // "itemphysicliteconfig.mixins" stays as it is.
        val base = modId.replaceFirst(Regex("(v\\d+)?\\.(json|toml)$"), "")

        // Old / renamed mod configs share a card and icon with their current mod.
        val id = when (base) {
            "hypixelautotip" -> "tipper"
            "polyfullbright", "fullbright" -> "gammautils"
            "legacy_waveycapes" -> "waveycapes"
            "oitemphysic", "itemphysicliteconfig.mixins" -> "itemphysiclite"
            "tntcountdown" -> "countdown"
            else -> base
        }

        // Every id starting with "polyplus" gets the PolyPlus logo. This is checked before
        // modIcons, so it wins over any bundled icon.
        if (id.startsWith("polyplus")) return "${MOD_ICONS}polyplus.svg"

        // MOD_ICONS ends with a slash, so "zoomify" resolves to
        // "assets/polyplus/modicons/zoomify.svg".
        return if (id in modIcons) MOD_ICONS + id + ".svg" else defaultIcon
    }

    /**
     * OneClient's config pages in the shared group, ordered by position (General 0,
     * Cosmetics 1, Lobby 2, Main menu 3, Party 4, Pause 5, Screens 6).
     */
    private val oneClientPages: List<OneConfigPage> = listOf(
        OneClientPageSpec("general", "", "General", "settings"),
        OneClientPageSpec("cosmetics", "-cosmetics", "Cosmetics", "assets/polyplus/ico/stars.svg"),
        OneClientPageSpec("lobby", "-lobby", "Lobby", "assets/polyplus/mainmenu/minecraft-block.svg"),
        OneClientPageSpec("mainmenu", "-mainmenu", "Main menu", "layers"),
        OneClientPageSpec("party", "-party", "Party", "assets/polyplus/mainmenu/users-01.svg"),
        OneClientPageSpec("pause", "-pause", "Pause screen", "assets/polyplus/mainmenu/pause-circle.svg"),
        OneClientPageSpec("screens", "-screens", "Screens", "cog"),
    ).mapIndexed { index, spec ->
        OneClientConfigPage(spec.slug, spec.file, spec.title, spec.icon, index, oneClientGroup)
    }

    /**
     * These must stay below oneClientPages, because object properties initialize in declaration
     * order. Placed above it, first() and last() would run on a list that is not set yet.
     */
    private val generalPage: OneConfigPage = oneClientPages.first()
    private val screensPage: OneConfigPage = oneClientPages.last()

    /** Sort order of the OneClient sidebar group. */
    private const val ONECLIENT_GROUP_ORDER = 150

    /** OneClient page spec: slug, config file suffix, sidebar title, icon. */
    private class OneClientPageSpec(
        val slug: String,
        val file: String,
        val title: String,
        val icon: String,
    )
}
