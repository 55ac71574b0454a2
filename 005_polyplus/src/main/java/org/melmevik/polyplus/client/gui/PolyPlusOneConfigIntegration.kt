package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import net.minecraft.class_442

import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.ChangelogSources
import org.melmevik.oneconfig.api.ui.v1.ModCardIcons
import org.melmevik.oneconfig.api.ui.v1.ModSortModes
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPage
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPages
import org.melmevik.oneconfig.api.ui.v1.page.PageGroup
import org.melmevik.oneconfig.api.ui.v1.page.PageText
import org.melmevik.oneconfig.internal.ui.screens.ModConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.DefaultModOrder
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.settings.SettingsMemory
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Registers PolyPlus' pages with OneConfig, along with mod-card icons, the default mod sort mode,
 * the modpack changelog source and the OneClient branding.
 */
internal object PolyPlusOneConfigIntegration {

    // OneConfig's built-in mod-browser page id, opened by string id.
    private const val MODS_PAGE = "oneconfig:mods"

    // OneClient's brand logo, passed to PolyTheme.overrideLogo.
    private const val BRAND_LOGO = "assets/polyplus/brand/oneclient.svg"

    // Brand icon handed to PolyTheme.overrideBrandIcon where that method exists; absolute classpath form.
    private const val BRAND_ICON = "/assets/polyplus/mainmenu/logo.svg"

    // Directory of the bundled mod-card icons.
    private const val MOD_ICONS = "assets/polyplus/modicons/"

    // Sidebar order of the OneClient page group.
    private const val ONECLIENT_GROUP_ORDER = 150

    // Mod ids that have a bundled mod-card icon.
    private val modIcons = setOf(
        "betterhurtcam", "betternightvision", "betterscreens", "blur", "confirmdisconnect",
        "countdown", "crosshairtweaks", "custom-block-highlight", "droppeditemtweaks",
        "fastquit", "fovchanger", "freelook", "gammautils", "hotwire", "itemphysiclite",
        "lambdynlights", "lootbeams", "mountopacity", "numericalenchantments", "overlaytweaks",
        "polydium", "rendertweaks", "sciophobia", "scrolltweaks", "shaketweaks", "shieldstatus",
        "simplenickhider", "smoothskies", "tipper", "tooltipscroll", "waveycapes", "zoomify",
    )

    // Cosmetics wardrobe page, listed in the Personalization group.
    private val wardrobePage = object : OneConfigPage(
        "polyplus:wardrobe",
        PageText.translatable("polyplus.page.wardrobe", "Wardrobe"),
        "assets/polyplus/ico/stars.svg",
        PageGroup.PERSONALIZATION,
    ) {
        // Position of the wardrobe page inside the Personalization group. It is set on the page
        // itself, so it is separate from ONECLIENT_GROUP_ORDER even though the number is the same.
        override val order: Int get() = 150

        @Composable
        override fun Content() {
            ProvidePopupSounds(false) { }
        }
    }

    /** Shows or hides the OneClient pages in the sidebar. */
    fun showSection(shown: Boolean) {
        // Writing this Compose state makes every OneClient page's showInSidebar getter return the
        // new value on its next read, so the pages appear or disappear without being registered
        // again.
        sectionShown.value = shown
    }

    // Whether the OneClient pages are visible, seeded from PolyPlusConfig.
    private val sectionShown: MutableState<Boolean> by lazy {
        // The first read copies PolyPlusConfig.oneConfigSection into the state once; after that
        // the value changes only through showSection. A showSection call made before any read
        // still seeds the state first and then overwrites it.
        mutableStateOf(PolyPlusConfig.oneConfigSection)
    }

    // One entry per OneClient settings page, in sidebar order; `file` is the config-file name suffix.
    private class OneClientPageSpec(val slug: String, val file: String, val title: String, val icon: String)

    /**
     * Every identifier comes from the spec. The spec ("lobby", "-lobby", ...) gives the page id
     * "polyplus:oneclient/lobby", the title key "polyplus.page.oneclient.lobby" and the config id
     * "polyplus-lobby.json".
     */
    private class OneClientConfigPage(
        spec: OneClientPageSpec,
        override val order: Int,
        group: PageGroup,
    ) : OneConfigPage(
        "polyplus:oneclient/${spec.slug}",
        PageText.translatable("polyplus.page.oneclient.${spec.slug}", spec.title),
        spec.icon,
        group,
    ) {
        /**
         * The spec's file suffix goes between "polyplus" and ".json". The screens spec gives
         * "polyplus-screens.json".
         */
        private val configId = "polyplus${spec.file}.json"
        /**
         * This is a getter, not a stored copy, so each sidebar read sees the current value of
         * sectionShown.
         */
        override val showInSidebar: Boolean get() = sectionShown.value

        @Composable
        override fun Content() {
            // The page body is the config screen for configId, so this page shows the settings
            // stored in that file.
            ModConfig(configId)
        }
    }

    // The sidebar group the OneClient pages sit under.
    private val oneClientGroup = PageGroup.create("polyplus:oneclient", PageText.translatable("polyplus.pagegroup.oneclient", "OneClient"), ONECLIENT_GROUP_ORDER)

    // OneClient settings pages, ordered by their position in this list. `general` (the first) and
    // `screens` (the last) double as the deep-link targets below.
    private val oneClientPages: List<OneConfigPage> = listOf(
        OneClientPageSpec("general", "", "General", "settings"),
        OneClientPageSpec("cosmetics", "-cosmetics", "Cosmetics", "assets/polyplus/ico/stars.svg"),
        OneClientPageSpec("lobby", "-lobby", "Lobby", "assets/polyplus/mainmenu/minecraft-block.svg"),
        OneClientPageSpec("mainmenu", "-mainmenu", "Main menu", "layers"),
        OneClientPageSpec("party", "-party", "Party", "assets/polyplus/mainmenu/users-01.svg"),
        OneClientPageSpec("pause", "-pause", "Pause screen", "assets/polyplus/mainmenu/pause-circle.svg"),
        OneClientPageSpec("screens", "-screens", "Screens", "cog"),
    ).mapIndexed { index, spec -> OneClientConfigPage(spec, order = index, oneClientGroup) }

    // The pages openOneClientSettings / openScreensSettings deep-link to.
    private val generalPage: OneConfigPage = oneClientPages.first()
    /**
     * The deep links are picked by list position, so reordering the specs changes which pages
     * openOneClientSettings and openScreensSettings open.
     */
    private val screensPage: OneConfigPage = oneClientPages.last()

    /**
     * Both page steps skip ids that are already registered, so the pages stay single if this runs
     * more than once. The icon, sort-mode and changelog registrations that follow have no such
     * guard.
     */
    fun register() {
        // Guarded so a repeated call doesn't register the wardrobe page twice.
        if (OneConfigPages.byId(wardrobePage.id) == null) OneConfigPages.register(wardrobePage)
        // mapIndexed gave these pages orders 0 to 6, so here registration order and sidebar order
        // match.
        oneClientPages.forEach { OneConfigPages.registerIfAbsent(it) }

        // Bundled icons for the cards of known mods.
        ModCardIcons.register(::modCardIcon)

        // Default sort mode for the mods page.
        ModSortModes.register(DefaultModOrder.recommendedMode)

        // Modpack changelog source.
        ChangelogSources.register(ModpackChangelog)

        // OneClient branding in place of the default logo.
        PolyTheme.overrideLogo(BRAND_LOGO)
        // `overrideBrandIcon` may be missing from the OneConfig at hand, so it's looked up
        // reflectively and any failure is ignored.
        runCatching { PolyTheme::class.java.getMethod("overrideBrandIcon", String::class.java).invoke(null, BRAND_ICON) }
    }

    /** Opens OneConfig on the cosmetics wardrobe page. */
    @JvmStatic
    fun openCosmetics() {
        // Opens the page object itself, unlike openMods, which passes a string id.
        OneConfigUI.open(wardrobePage)
    }

    /**
     * Wardrobe keybind: on the lobby screen shows its Wardrobe section in place; with no screen,
     * the title screen or a main menu open it opens the wardrobe page. Other screens are left alone.
     */
    fun openCosmeticsFromKeybind() {
        // The branches are tried in order. The lobby screen is handled in place before
        // MainMenuReplacement.isMenu is ever asked about it.
        when (val screen = ClientPlatform.currentScreen()) {
            is PolyPlusLobbyScreen -> screen.showPage(LobbyPage.Wardrobe)
            // When no screen is open, or when the screen is a class_442, the wardrobe opens
            // directly without the isMenu check.
            null, is class_442 -> openCosmetics()
            else -> if (MainMenuReplacement.isMenu(screen)) openCosmetics()
        }
    }

    /** OneConfig's mod-browser screen. */
    @JvmStatic
    fun openMods() {
        // The mods page belongs to OneConfig and has no page object here, so it is opened by its
        // id string.
        OneConfigUI.open(MODS_PAGE)
    }

    /** OneConfig's main settings window. */
    @JvmStatic
    fun openSettings() {
        OneConfigUI.open()
    }

    /** Deep-link to the OneClient settings' `general` page. */
    @JvmStatic
    fun openOneClientSettings() = openReturning { OneConfigUI.open(generalPage) }

    /** Deep-link to the OneClient settings' `screens` page. */
    @JvmStatic
    fun openScreensSettings() = openReturning { OneConfigUI.open(screensPage) }

    /** Open OneConfig's main settings window, returning to the current screen on close. */
    fun openSettingsReturning() = openReturning { OneConfigUI.open() }

    /**
     * Every "returning" opener goes through here. The open action is not called directly; it is
     * handed to SettingsMemory.openReturningTo together with the screen to come back to.
     */
    private fun openReturning(open: () -> Unit) {
        // The current screen becomes the return target, unless it is one of OneConfig's own.
        val current = ClientPlatform.currentScreen()
        // host is null when no screen is open, or when the open screen is one of OneConfig's own.
        // This keeps a OneConfig window from becoming its own return target when one settings page
        // is opened from another.
        val host = current?.takeUnless { OneConfigUI.isOneConfigScreen(it) }
        SettingsMemory.openReturningTo(host, open)
    }

    // Maps a mod id (minus any version/extension suffix, with some aliases) to its bundled icon,
    // falling back to `default` for mods without one.
    private fun modCardIcon(modId: String, default: String?): String? {
        // Removes one trailing ".json" or ".toml", along with a "v" and digits just before it. So
        // "zoomifyv2.toml" becomes "zoomify", "blur.json" becomes "blur", and "freelook" stays the
        // same. ".mixins" is not stripped, which is why "itemphysicliteconfig.mixins" is listed
        // whole as an alias below.
        val base = Regex("(v\\d+)?\\.(json|toml)$").replaceFirst(modId, "")
        // Aliases are matched after stripping. For example, "tntcountdown.json" becomes
        // "tntcountdown", which maps to "countdown" and so picks up countdown.svg.
        val id = when (base) {
            "legacy_waveycapes" -> "waveycapes"
            "oitemphysic", "itemphysicliteconfig.mixins" -> "itemphysiclite"
            "tntcountdown" -> "countdown"
            "fullbright", "polyfullbright" -> "gammautils"
            "hypixelautotip" -> "tipper"
            else -> base
        }
        // This check runs before the set lookup. Any id beginning with "polyplus", such as
        // "polyplus-lobby" taken from "polyplus-lobby.json", gets the shared polyplus.svg even
        // though it is not in modIcons.
        if (id.startsWith("polyplus")) return "${MOD_ICONS}polyplus.svg"
        // Only ids in modIcons get a bundled path; every other mod gets the caller's default back
        // unchanged, and that default may be null.
        return if (id in modIcons) "$MOD_ICONS$id.svg" else default
    }
}
